package app.renlevo.android.model

/**
 * The audio file formats the app handles: extension classification and the Content-Type fallback
 * used when resolving a download's extension.
 */
object AudioFileExtensions {
    /** Lowercase, dot-less extensions the app treats as audio. */
    private val AUDIO_EXTENSIONS =
        setOf(
            "mp3",
            "mp2",
            "mpga",
            "flac",
            "m4a",
            "m4b",
            "m4p",
            "mp4",
            "aac",
            "adts",
            "alac",
            "wav",
            "wave",
            "aif",
            "aiff",
            "aifc",
            "caf",
            "ogg",
            "oga",
            "opus",
            "spx",
            "mka",
            "webm",
            "wma",
            "ape",
            "wv",
            "dsf",
            "dff",
            "mpc",
            "tta",
            "amr",
            "3gp",
            "ac3",
            "ec3",
            "eac3",
            "au",
            "snd",
        )

    /**
     * Content-Type -> extension fallback. Keys are lowercase MIME types without parameters
     * ("; codecs=…"); [resolveExtension] strips those before the lookup.
     */
    private val MIME_TO_EXTENSION =
        mapOf(
            "audio/mpeg" to "mp3",
            "audio/mp3" to "mp3",
            "audio/mpeg3" to "mp3",
            "audio/x-mpeg" to "mp3",
            "audio/flac" to "flac",
            "audio/x-flac" to "flac",
            "audio/mp4" to "m4a",
            "audio/x-m4a" to "m4a",
            "audio/m4a" to "m4a",
            "audio/aac" to "aac",
            "audio/aacp" to "aac",
            "audio/x-aac" to "aac",
            "audio/ogg" to "ogg",
            "audio/opus" to "opus",
            "application/ogg" to "ogg",
            "audio/wav" to "wav",
            "audio/x-wav" to "wav",
            "audio/wave" to "wav",
            "audio/aiff" to "aiff",
            "audio/x-aiff" to "aiff",
        )

    /** True if the dot-less [extension], compared case-insensitively, is one the app treats as audio. */
    fun isAudioExtension(extension: String?): Boolean = extension != null && extension.lowercase() in AUDIO_EXTENSIONS

    /**
     * Resolve the on-disk file extension (no dot) for a freshly saved download.
     *
     * Priority: [downloadUrl] itself when it is an audio extension, then [headerFilenameExtension]
     * when it is one, then a MIME match on [contentType] with parameters stripped, then mp3.
     */
    fun resolveExtension(
        downloadUrl: String?,
        headerFilenameExtension: String? = null,
        contentType: String? = null,
    ): String {
        // The whole string must be a dot-less extension, so "song.mp3" fails this check. A match
        // is returned with its original case: "MP3" stays "MP3".
        if (downloadUrl != null && isAudioExtension(downloadUrl)) return downloadUrl
        // Also returned as given, with case preserved, and only when downloadUrl did not qualify.
        if (headerFilenameExtension != null && isAudioExtension(headerFilenameExtension)) {
            return headerFilenameExtension
        }
        // "Audio/MPEG; codecs=x" becomes "audio/mpeg", which maps to mp3. A null contentType
        // becomes "", which matches no key.
        val mime = contentType?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        // A missing or unmapped MIME yields mp3 whatever the real format is. Types such as
        // audio/webm are absent from the map even though webm is an audio extension.
        return MIME_TO_EXTENSION[mime] ?: "mp3"
    }
}
