package app.renlevo.android.model.librarydoctor

/**
 * One tag that differs between the copies, with each copy's values.
 */
data class DuplicateTagDifference(
    val tag: AudioTagField,
    val valuesByCopy: Map<String, List<String>>,
) {
    /**
     * This is written by hand, so a new property appears only if it is added here.
     */
    override fun toString(): String =
        "LibraryDoctorDuplicateTagDifference(tag=$tag, valuesByCopy=$valuesByCopy)"
}
