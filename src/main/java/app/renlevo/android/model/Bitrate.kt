package app.renlevo.android.model

/**
 * Streaming quality preset: a bitrate cap and a format, or one of the special choices
 * AUTO, ORIGINAL and SERVER_DECIDES, which carry neither.
 */
enum class Bitrate(val maxBitRate: Int?, val format: String?) {
    AUTO(null, null),
    ORIGINAL(null, null),
    SERVER_DECIDES(null, null),
    OPUS_320(320, "opus"),
    OPUS_256(256, "opus"),
    OPUS_192(192, "opus"),
    AAC_320(320, "aac"),
    AAC_256(256, "aac"),
    AAC_192(192, "aac"),
    AAC_128(128, "aac"),
    AAC_96(96, "aac"),
    MP3_320(320, "mp3"),
    MP3_192(192, "mp3"),
    MP3_128(128, "mp3"),
    /**
     * Declaration order differs from display order (lower Opus presets come after MP3), so picker
     * lists use presets rather than entries or ordinal.
     */
    OPUS_128(128, "opus"),
    OPUS_96(96, "opus"),
    OPUS_64(64, "opus");

    /**
     * Opus keeps mixed case, other formats are upper-cased; a null format gives an empty string.
     */
    private fun codecName(): String =
        if (format == "opus") "Opus" else format?.uppercase().orEmpty()

    /** The bitrate cap in kbps; null for AUTO, ORIGINAL and SERVER_DECIDES. */
    val kbps: Int? get() = maxBitRate

    /** The badge label of the preset. */
    val label: String get() = badgeLabel()

    /** The format key's parts ("opus" and "320") and the file extension of the preset's format. */
    val prefix: String? get() = format
    val suffix: String? get() = maxBitRate?.toString()
    val extension: String? get() = format

    /** The preset as it applies on a [kind] network (AUTO resolves as in [resolveForUpload]). */
    fun forNetwork(kind: NetworkKind): Bitrate = resolveForUpload(kind)

    /** Settings picker row: "Auto" / "Original" / "Opus 320 kbps". */
    fun displayName(): String = when (this) {
        AUTO -> "Auto"
        ORIGINAL -> "Original"
        SERVER_DECIDES -> "Server decides"
        else -> "${codecName()} $maxBitRate kbps"
    }

    /** Compact quality-badge label: "OPUS · 320" / "AUTO" / "ORIGINAL" / "SERVER". */
    fun badgeLabel(): String = when (this) {
        AUTO -> "AUTO"
        ORIGINAL -> "ORIGINAL"
        SERVER_DECIDES -> "SERVER"
        else -> "${format?.uppercase()} · $maxBitRate"
    }

    /** Resolves AUTO: metered → Opus 320, else Original; other presets stay as they are. */
    fun resolveForUpload(meteredState: MeteredState): Bitrate = if (this != AUTO) this
    else if (meteredState == MeteredState.METERED) OPUS_320
    else ORIGINAL

    companion object {
        /** All presets in display order. */
        val presets = listOf(
            AUTO, ORIGINAL, SERVER_DECIDES,
            OPUS_320, OPUS_256, OPUS_192, OPUS_128, OPUS_96, OPUS_64,
            AAC_320, AAC_256, AAC_192, AAC_128, AAC_96,
            MP3_320, MP3_192, MP3_128,
        )

        /** The presets offered in settings: all but SERVER_DECIDES. */
        val selectableOptions: List<Bitrate> get() = presets.filter { it != SERVER_DECIDES }
    }
}
