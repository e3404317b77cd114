/*
 * Lists the audio formats that FileTags and FilePlan record for a track.
 */
package app.renlevo.android.model.librarydoctor

/**
 * Each constant holds a private text value, written in camelCase for multi-word formats.
 */
enum class AudioFormat(private val rawValue: String) {
    FLAC("flac"),
    MP3("mp3"),
    M4A("m4a"),
    OGG_VORBIS("oggVorbis"),
    OPUS("opus"),
    SPEEX("speex"),
    WAV("wav"),
    AIFF("aiff"),
    APE("ape"),
    WAVPACK("wavpack"),
    MUSEPACK("musepack"),
    TRUE_AUDIO("trueAudio"),
    WMA("wma"),
    OGG_FLAC("oggFlac"),
    DSF("dsf"),
    DSDIFF("dsdiff"),
    MATROSKA("matroska"),
    ADTS("adts");
}
