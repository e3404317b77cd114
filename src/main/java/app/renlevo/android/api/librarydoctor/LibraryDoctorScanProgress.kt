package app.renlevo.android.api.librarydoctor

/** Progress of a Library Doctor scan: the current phase and the album and track counts so far. */
data class LibraryDoctorScanProgress(
    val phase: Phase,
    val albums: Int,
    val tracks: Int,
) {
    enum class Phase { ALBUMS, TRACKS, CHECKING }
}
