/*
 * Maps audio file extensions to the formats they may hold. formatsForExtension returns every
 * candidate format for an extension, so ambiguous ones such as ogg or aac give several, while
 * codecNameForExtension names codecs that have no AudioFormat entry.
 */
package app.renlevo.desktop.librarydoctor

// extension is the file extension jaudiotagger handles this format under, or null if it has none.
enum class AudioFormat(val displayName: String, val extension: String?) {
    FLAC("FLAC", "flac"),
    MP3("MP3", "mp3"),
    M4A("MP4/M4A", "m4a"),
    OGG_VORBIS("Ogg Vorbis", "ogg"),
    OPUS("Opus", null),
    SPEEX("Speex", null),
    WAV("WAV", "wav"),
    AIFF("AIFF", "aiff"),
    APE("Monkey's Audio", null),
    WAVPACK("WavPack", null),
    MUSEPACK("Musepack", null),
    TRUE_AUDIO("TrueAudio", null),
    WMA("WMA", "wma"),
    OGG_FLAC("Ogg FLAC", null),
    DSF("DSF", "dsf"),
    DSDIFF("DSDIFF", null),
    MATROSKA("Matroska", null),
    ADTS("ADTS AAC", null);

    /**
     * True exactly when extension is non-null, so OPUS gives false and FLAC gives true.
     */
    val hasExtension: Boolean
        get() = extension != null

    companion object {
        /**
         * Matching ignores case, so "FLAC" and "flac" both give [FLAC]. An unknown or empty
         * extension gives an empty list rather than null.
         */
        fun formatsForExtension(extension: String): List<AudioFormat> = when (extension.lowercase()) {
            "flac" -> listOf(FLAC)
            "mp3" -> listOf(MP3)
            "m4a", "m4b", "mp4", "alac" -> listOf(M4A)
            "ogg", "oga" -> listOf(OGG_VORBIS, OPUS, SPEEX, OGG_FLAC)
            "opus" -> listOf(OPUS)
            "spx" -> listOf(SPEEX)
            "wma", "asf" -> listOf(WMA)
            "wav" -> listOf(WAV)
            "aif", "aiff", "aifc" -> listOf(AIFF)
            "ape" -> listOf(APE)
            "mpc", "mpp", "mp+" -> listOf(MUSEPACK)
            "tta" -> listOf(TRUE_AUDIO)
            "wv", "wvp" -> listOf(WAVPACK)
            "mka" -> listOf(MATROSKA)
            "aac" -> listOf(M4A, ADTS)
            "dsf" -> listOf(DSF)
            "dff" -> listOf(DSDIFF)
           else -> emptyList()
        }

        /**
         * Returns a name only for shn and tak, and null for every other extension, including ones
         * formatsForExtension recognizes.
         */
        fun codecNameForExtension(extension: String): String? = when (extension.lowercase()) {
            "shn" -> "Shorten"
            "tak" -> "TAK"
            else -> null
        }
    }
}
