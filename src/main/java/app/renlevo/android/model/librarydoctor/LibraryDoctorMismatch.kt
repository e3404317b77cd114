package app.renlevo.android.model.librarydoctor

/**
 * One metadata mismatch between the server's value and the file's value. Values stay raw.
 */
data class LibraryDoctorMismatch(
    val trackId: String,
    val kind: MismatchKind,
    val serverValue: String?,
    val fileValue: String?,
) {
    /**
     * Which field the server value and the file value disagree on.
     */
    enum class MismatchKind {
        TITLE,
        TRACK_NUMBER,
        DISC_NUMBER,
        ALBUM_GROUPING,
        EMBEDDED_PICTURE,
    }
}
