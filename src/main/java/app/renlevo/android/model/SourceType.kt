package app.renlevo.android.model

/**
 * Playback source, with the string token that identifies it.
 */
enum class SourceType(val token: String) {
    /**
     * Tokens are lowercase and have no separators, unlike the constant names.
     */
    SYSTEM("system"),
    AUDIO_STREAMING("audiostreaming");

    val isSystem: Boolean get() = this == SYSTEM
}
