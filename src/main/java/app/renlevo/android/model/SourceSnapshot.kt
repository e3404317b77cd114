package app.renlevo.android.model

/** Snapshot of the playing stream's source format. */
data class SourceSnapshot(
    val bitRateKbps: Int?,
    val isLossless: Boolean,
    /** Stream suffix (mp3, flac, opus, ...). */
    val suffix: String? = null,
    val hasNoEngineDecoder: Boolean = false,
    val isKnownLossy: Boolean = false,
) {
    /** Whether the lower-cased, trimmed suffix is one of [AudioFormats.losslessExtensions]. */
    fun hasLossySuffix(): Boolean = suffix?.lowercase()?.trim() in AudioFormats.losslessExtensions
}
