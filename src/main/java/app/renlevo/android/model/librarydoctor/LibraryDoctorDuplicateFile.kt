package app.renlevo.android.model.librarydoctor

/**
 * One track file inside a [LibraryDoctorDuplicateCopy].
 */
data class LibraryDoctorDuplicateFile(
    /** The track this file came from. */
    val trackId: String,
    val identity: String,
    /** The track's title. */
    val title: String,
    val disc: Int,
    val number: Int,
    /** The library-relative display path. */
    val relativePath: String,
    /** The format when known. */
    val format: AudioFormat?,
    /** The file suffix; null when none is known. */
    val suffix: String?,
    val bitRate: Int?,
    /** The probed stream bit depth; null if unprobed or unavailable. */
    val bitDepth: Int?,
    /** The probed stream sample rate in Hz; null if unprobed or unavailable. */
    val sampleRate: Int?,
    /** The probed channel count; null if unprobed. */
    val channels: Int?,
    /** The file size in bytes; null when unknown or unavailable. */
    val byteCount: Long?,
    /** Last file-modified epoch millis; null when unknown or unavailable. */
    val modified: Long?,
    /** The file's on-disk identity; null when unavailable. */
    val fileIdentity: String?,
    /** The probed embedded-picture count. */
    val pictureCount: Int,
    /** The server playback count; null when unknown. */
    val playCount: Int?,
    /** The server rating (0 = unrated); null when unknown. */
    val userRating: Int?,
    /** The star (favorite) timestamp string, or null when unstarred / unknown. */
    val starredAt: String?,
    /** The last-played timestamp string, or null when unknown. */
    val played: String?,
    /** The production year, or null when unknown. */
    val year: Int?,
    /** The MusicBrainz recording id, or null. */
    val recordingMbid: String?,
    /** Tag values by field. */
    val tags: Map<AudioTagField, String>,
) {
    /** Lossless/lossy from the format when known, else from the file suffix; null when unknown.
     * M4A / Matroska stay unknown. */
    val isLossless: Boolean?
        get() {
            // A known format decides the answer, and the suffix is only consulted when the format
            // is null.
            if (format != null) {
                // With no else branch, any new AudioFormat value has to be classified here before
                // this compiles.
                return when (format) {
                    AudioFormat.FLAC, AudioFormat.OGG_FLAC, AudioFormat.WAV, AudioFormat.AIFF,
                    AudioFormat.APE, AudioFormat.WAVPACK, AudioFormat.TRUE_AUDIO, AudioFormat.DSF,
                    AudioFormat.DSDIFF -> true
                    AudioFormat.MP3, AudioFormat.OGG_VORBIS, AudioFormat.OPUS, AudioFormat.SPEEX,
                    AudioFormat.MUSEPACK, AudioFormat.WMA, AudioFormat.ADTS -> false
                    // These containers can carry either lossless or lossy streams, so they stay
                    // unknown. Returning here also stops a fallback to the suffix.
                    AudioFormat.M4A, AudioFormat.MATROSKA -> null
                }
            }
            // Suffix matching ignores case, so "FLAC" gives true. A null suffix, or one not listed
            // (such as "m4a"), gives null.
            return when (suffix?.lowercase()) {
                "wv", "aif", "ape", "dff", "dsf", "tta", "wav", "aiff", "flac" -> true
                "aac", "mp3", "mpc", "ogg", "spx", "wma", "opus" -> false
                else -> null
            }
        }

    /** Play count > 0, user rating > 0, or starred. */
    val hasActivity: Boolean get() = (playCount ?: 0) > 0 || (userRating ?: 0) > 0 || starredAt != null

    /** The file's folder, derived from relativePath. */
    val folderPath: String get() = LibraryDoctor.parentPath(relativePath)
}
