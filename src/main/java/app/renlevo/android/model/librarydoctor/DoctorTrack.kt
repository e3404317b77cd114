package app.renlevo.android.model.librarydoctor

/** A song as the lyrics check sees it, with where its file lies. */
data class DoctorTrack(
    val trackId: String,
    val title: String,
    val artist: String,
    val album: String?,
    val durationSeconds: Int?,
    val folderLabel: String,
    val folderPath: String,
) {
    val duration: Int? get() = durationSeconds
}
