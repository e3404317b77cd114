package app.renlevo.android.model.librarydoctor

/**
 * What trashing chosen files would do to the album: the files kept, the files selected, the copies
 * that would stay, and which of the selected files carry play history.
 */
data class DuplicateTrashPlan(
    val keptCopyId: String,
    val keptFiles: List<DuplicateFile>,
    val files: List<DuplicateFile>,
    val staying: List<String>,
    val filesWithHistory: List<DuplicateFile>,
) {
    /** Track row ids of the kept files. */
    val keptFileIds: List<String> get() = keptFiles.map { it.trackId }

    /**
     * This is written by hand, so new properties appear only if added here. keptFileIds is derived
     * from keptFiles on each read and is never printed.
     */
    override fun toString(): String =
        "LibraryDoctorDuplicateTrashPlan(keptCopyId=$keptCopyId, keptFiles=$keptFiles, files=$files, staying=$staying, filesWithHistory=$filesWithHistory)"
}
