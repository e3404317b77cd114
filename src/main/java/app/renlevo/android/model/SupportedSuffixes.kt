package app.renlevo.android.model

/**
 * Transcode policy for stream requests, decided from the request parameters and the source.
 */
object SupportedSuffixes {
    /**
     * Stream parameters for the source:
     * - a source for which `hasLossySuffix` holds, requested raw or without a format → `format=flac`
     *   with no bitrate cap;
     * - a source accepted by [shouldUseFallback] → the default quality preset;
     * - otherwise the parameters unchanged.
     */
    fun applyTranscodePolicy(current: StreamParams, source: SourceSnapshot?): StreamParams {
        // A "raw" format and no format are treated alike.
        val isRawOrAuto = current.format == null || current.format == "raw"
        // Checked before the fallback, and it ignores any bitrate cap: a capped raw request for
        // such a source becomes uncapped flac.
        if (source != null && source.hasLossySuffix() && isRawOrAuto) {
            return StreamParams(maxBitRateKbps = null, format = "flac")
        }
        if (shouldUseFallback(source, current)) {
            // Takes the cap and format of the default quality preset.
            with(AudioFormats.defaultQuality) { return StreamParams(maxBitRate, format) }
        }
        return current
    }

    /**
     * True for a source with no engine decoder for which `hasLossySuffix` does not hold, requested
     * raw or without a format and without a bitrate cap.
     */
    fun shouldUseFallback(source: SourceSnapshot?, current: StreamParams): Boolean =
        source != null && source.hasNoEngineDecoder && !source.hasLossySuffix() &&
            (current.format == null || current.format == "raw") &&
            current.maxBitRateKbps == null

    /**
     * Set of all lossless formats we can potentially encounter.
     */
    val losslessFormats = setOf("flac", "wav", "aiff", "aif", "alac", "ape", "wv", "dsf", "dff")

    fun losslessSuffixes(): Set<String> = losslessFormats

    /** DSD formats. */
    val dsdFormats = setOf("dsf", "dff")
}
