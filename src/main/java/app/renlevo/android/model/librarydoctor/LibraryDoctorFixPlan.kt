/*
 * Holds the fix planned for one library doctor check: a status that is either ready or report-only
 * with a skip reason, the files and cover files to act on, and an optional keeper.
 */
package app.renlevo.android.model.librarydoctor

class LibraryDoctorFixPlan(
    private val check: LibraryDoctorCheck,
    val status: FixStatus,
    files: List<FilePlan>,
    private val keeper: String?,
    coverFiles: List<CoverFileToCreate> = emptyList(),
) {
    /**
     * Only a Ready plan keeps its lists; a ReportOnly plan gets empty files and cover files,
     * whatever was passed in.
     */
    val files: List<FilePlan> = if (status == FixStatus.Ready) files else emptyList()
    val coverFiles: List<CoverFileToCreate> = if (status == FixStatus.Ready) coverFiles else emptyList()

    sealed class FixStatus {
        data object Ready : FixStatus()
        data class ReportOnly(val reason: LibraryDoctorSkipReason) : FixStatus()
    }

    /**
     * Equality compares the lists after that filtering, so report-only plans that differ only in
     * their passed lists are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is LibraryDoctorFixPlan &&
            check == other.check &&
            status == other.status &&
            files == other.files &&
            keeper == other.keeper &&
            coverFiles == other.coverFiles

    override fun hashCode(): Int = listOf(check, status, files, keeper, coverFiles).hashCode()

    override fun toString(): String =
        "LibraryDoctorFixPlan(check=$check, status=$status, files=$files, keeper=$keeper, coverFiles=$coverFiles)"
}
