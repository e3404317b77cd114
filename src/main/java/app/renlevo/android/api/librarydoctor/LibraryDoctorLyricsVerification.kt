package app.renlevo.android.api.librarydoctor

/**
 * Which of a batch of paths the server serves and which it does not.
 */
data class LibraryDoctorLyricsVerification(
    val served: List<String>,
    val notServed: List<String>,
)
