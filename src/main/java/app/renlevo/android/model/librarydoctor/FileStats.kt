package app.renlevo.android.model.librarydoctor

/** Facts about a file on disk: size, last change, identity and, for FLAC, its stream info. */
data class FileStats(
    val fileSizeBytes: Long?,
    val lastModifiedMillis: Long?,
    val fileId: String?,
    val flacStreamInfo: FlacStreamInfo?,
) {
    val size: Long? get() = fileSizeBytes
    val modified: Long? get() = lastModifiedMillis
    val fileIdentity: String? get() = fileId
    val streamInfo: FlacStreamInfo? get() = flacStreamInfo
}
