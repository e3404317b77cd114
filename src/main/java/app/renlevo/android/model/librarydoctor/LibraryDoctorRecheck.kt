/*
 * Groups a verification outcome with album ids and a findings list.
 */
package app.renlevo.android.model.librarydoctor

data class LibraryDoctorRecheck(
    val verification: LibraryDoctorOutcome,
    val albumIds: Set<String>,
    val freshFindings: List<LibraryDoctorFinding>
)
