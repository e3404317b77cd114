package app.renlevo.android.model.librarydoctor

/**
 * One line of the side-by-side table: a disc and track position plus the title, laid out against
 * every scanned copy.
 */
data class DuplicateRow(
    val identity: String,
    val disc: Int,
    val number: Int,
    val title: String,
    /** Scanned-copy id to that copy's track row id. */
    val trackIdByCopy: Map<String, String?>,
) {
    /**
     * This replaces the data class default to use a LibraryDoctor prefix. A new property shows up
     * here only if it is added to this string.
     */
    override fun toString(): String =
        "LibraryDoctorDuplicateRow(identity=$identity, disc=$disc, number=$number, title=$title, trackIdByCopy=$trackIdByCopy)"
}
