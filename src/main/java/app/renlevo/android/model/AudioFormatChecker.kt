package app.renlevo.android.model

/**
 * Filters content-provider rows down to the audio formats the player can decode
 * (AAC/M4A/M4B/MP4/MP3/Ogg Vorbis/Opus).
 *
 * Supported is decided by container extension first, falling back to MIME type
 * only when the extension is absent.
 */
object AudioFormatChecker {

    private val SUPPORTED_EXTENSIONS = setOf(
        "mp3", "aac", "m4a", "mp4", "m4b", "ogg", "oga", "opus",
    )

    private val SUPPORTED_MIME_TYPES = setOf(
        "audio/mpeg", "audio/mp3",
        "audio/aac", "audio/aacp", "audio/mp4", "audio/x-m4a",
        "audio/ogg", "audio/opus", "audio/vorbis",
    )

    /**
     * @param extension container extension without the dot (e.g. "flac"); may be blank.
     * @param mime MIME type; consulted only when [extension] is blank.
     * @param size unsupported when null or outside 1..400.
     */
    fun isSupportedAudio(
        extension: String?,
        mime: String?,
        size: Int?,
    ): Boolean {
        // Size is checked before format, so a listed extension with size 0 or null is still
        // rejected.
        if (size == null || size <= 0 || size > 400) return false
        // Lowercased so "MP3" matches "mp3".
        val ext = extension.orEmpty().lowercase()
        if (ext in SUPPORTED_EXTENSIONS) return true
        // A non-empty, unlisted extension rejects the row even when the MIME type is supported:
        // "flac" with "audio/mpeg" is false.
        if (ext.isNotEmpty()) return false
        // Parameters are dropped: "audio/ogg; codecs=opus" becomes "audio/ogg".
        val normalizedMime = mime.orEmpty().substringBefore(';').trim().lowercase()
        return normalizedMime in SUPPORTED_MIME_TYPES
    }
}
