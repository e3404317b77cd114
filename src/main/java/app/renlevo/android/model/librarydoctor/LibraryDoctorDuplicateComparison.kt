package app.renlevo.android.model.librarydoctor

/**
 * The complete comparison model for one set of duplicate copies.
 */
data class LibraryDoctorDuplicateComparison(
    /** The copies being compared. */
    val copies: List<LibraryDoctorDuplicateCopy>,
    /** The comparison rows. */
    val rows: List<DuplicateRow>,
    /** Tag differences between the copies. Empty when none. */
    val tagDifferences: List<DuplicateTagDifference>,
    /** The copy id recommended to keep, or null when there isn't one. */
    val suggestedKeepId: String?,
    /** Why resolving is refused, or null when it isn't. */
    val refusal: DuplicateIssue?,
    /** Relative folder path → entry names listed in that folder. */
    val folderListings: Map<String, List<String>>,
) {
    /**
     * Returns the first copy whose id matches, or null when none does; if ids repeat, later copies
     * with that id are never returned.
     */
    fun findCopyById(id: String): LibraryDoctorDuplicateCopy? = copies.firstOrNull { it.id == id }
}
