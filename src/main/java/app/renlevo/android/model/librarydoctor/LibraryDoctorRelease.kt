/*
 * Holds one release's details; the private status still takes part in equals, hashCode and
 * toString.
 */
package app.renlevo.android.model.librarydoctor

data class LibraryDoctorRelease(
    val id: String,
    val title: String,
    val artist: String,
    val date: String?,
    val country: String?,
    val trackCount: Int?,
    val formats: List<String>,
    private val status: String?
)
