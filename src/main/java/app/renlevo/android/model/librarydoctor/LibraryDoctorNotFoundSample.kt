package app.renlevo.android.model.librarydoctor

/** A sample track whose file was not found, with where its path came from. */
data class LibraryDoctorNotFoundSample(
    val trackId: String,
    val path: String?,
    val source: SampleSource,
    val folder: String,
) {
    /**
     * NONE always comes with a null path.
     */
    enum class SampleSource {
        NAVIDROME_STORED,
        SUBSONIC_ABSOLUTE,
        SUBSONIC_RELATIVE,
        NONE,
    }
}
