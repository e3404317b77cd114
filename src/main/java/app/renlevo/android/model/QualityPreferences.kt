package app.renlevo.android.model

/**
 * Saved stream qualities per network kind, the download quality and the
 * transcoding switches. The defaults keep the original file on unmetered
 * networks and for downloads, and stream MP3 192 on metered networks.
 *
 * [remote], when set, caps the stream quality for remote plays.
 */
data class QualityPreferences(
    val unmetered: Bitrate = Bitrate.ORIGINAL,
    val metered: Bitrate = Bitrate.MP3_192,
    val downloads: Bitrate = Bitrate.ORIGINAL,
    val remote: Bitrate? = null,
    val transcodeOnStream: Boolean = false,
    /** When set, known-lossy sources are played as-is instead of transcoded. */
    val keepLossyAsIs: Boolean = false,
) {
    fun resolveStream(
        kind: NetworkKind,
        on: SourceSnapshot?,
        sourceKnownLossy: Boolean,
        forPath: Boolean,
    ): StreamParams {
        val stream = computeStream(kind, on, sourceKnownLossy, forPath)
        // The clamp runs on every computed result, including the "raw" path result.
        return SupportedSuffixes.applyTranscodePolicy(stream, on)
    }

    private fun computeStream(
        kind: NetworkKind,
        on: SourceSnapshot?,
        sourceKnownLossy: Boolean,
        forPath: Boolean,
    ): StreamParams {
        // A path request returns "raw" before any saved quality, network kind or clamp input is
        // consulted.
        if (forPath) return StreamParams(null, "raw")
        val bitrate = bitrateFor(kind, sourceKnownLossy)
        // The return inside the if leaves the whole function. ORIGINAL without transcodeOnStream
        // streams untouched and never reaches the lossy check.
        val resolvedBitrate = if (bitrate == Bitrate.ORIGINAL && !transcodeOnStream) {
            return StreamParams(null, null) // untouched source
        } else bitrate
        if (isDirectPlayBlocked(on)) return StreamParams(null, null)
        // This is reached only when transcodeOnStream is on with ORIGINAL saved.
        val cap = if (resolvedBitrate == Bitrate.ORIGINAL) {
            Bitrate.MP3_192 // the saved quality is ORIGINAL: transcode to MP3 192
        } else resolvedBitrate
        // A quality without kbps or format yields no transcode parameters.
        val savedKbps = cap.maxBitRate ?: return StreamParams(null, null)
        val savedFormat = cap.format ?: return StreamParams(null, null)
        if (on == null) return StreamParams(savedKbps, savedFormat)
        // A lossless source is always transcoded down to the cap.
        if (on.isLossless) return StreamParams(savedKbps, savedFormat)
        val sourceKbps = on.bitRateKbps ?: return StreamParams(savedKbps, savedFormat)
        // A zero or negative reported bitrate counts as unknown and gets the cap.
        if (sourceKbps <= 0) return StreamParams(savedKbps, savedFormat)
        // Example: with a 192 cap, a 128 kbps source streams untouched, while a 320 kbps source is
        // sent as 192 in the saved format.
        return if (sourceKbps <= savedKbps) StreamParams(null, null) // source already ≤ the saved cap: no re-encode
        else StreamParams(savedKbps, savedFormat)
    }

    /** True when [keepLossyAsIs] applies to a known-lossy source, which then streams without transcoding. */
    fun isDirectPlayBlocked(on: SourceSnapshot?): Boolean {
        // Every condition must hold. A lossless source, a source without an engine decoder, or one
        // with a lossy suffix still follows the normal path.
        return keepLossyAsIs && on != null && on.isKnownLossy && !on.isLossless
            && !on.hasNoEngineDecoder && !on.hasLossySuffix()
    }

    /**
     * The download parameters for a source: a lossless suffix is saved as FLAC,
     * otherwise the saved download quality decides, keeping the original bytes
     * where transcoding would not lower the quality.
     */
    fun resolveForFormat(
        // The source's filename suffix; a lossless one is saved as FLAC.
        suffix: String? = null,
        // With an ORIGINAL download quality, downloads at the default quality instead of raw.
        hasLossySuffix: Boolean = false,
        // The source's reported bitrate (kbps); null = unknown.
        inputBitRateKbps: Int? = null,
        // When set, a capped download is always transcoded.
        plainFLAC: Boolean = true,
        // Together with [keepLossyAsIs], keeps the source bytes.
        keepLossy: Boolean = false,
    ): StreamParams {
        // The suffix is lowercased and trimmed before the lookup, so " FLAC " still counts as
        // lossless.
        val isFlacSource = SupportedSuffixes.losslessFormats.contains(suffix?.lowercase()?.trim())
        if (isFlacSource && suffix != null) {
            return StreamParams(null, "flac")
        }
        // `auto` falls back to ORIGINAL for downloads.
        val bitrate = if (downloads == Bitrate.AUTO) Bitrate.ORIGINAL else downloads
        // SERVER_DECIDES sends no parameters, unlike ORIGINAL, which asks for "raw".
        if (bitrate == Bitrate.SERVER_DECIDES) return StreamParams(null, null) // let the server pick
        if (bitrate == Bitrate.ORIGINAL) {
            if (hasLossySuffix) {
                val def = AudioFormats.defaultQuality
                return StreamParams(def.maxBitRate, def.format)
            }
            return StreamParams(null, "raw") // untouched source
        }
        // With the default plainFLAC = true this never keeps the source, so a capped download is
        // transcoded.
        if (exceedsCap(bitrate, hasLossySuffix, inputBitRateKbps, plainFLAC, keepLossy)) {
            return StreamParams(null, "raw") // keep the original bytes
        }
        return StreamParams(bitrate.maxBitRate, bitrate.format)
    }

    /** The saved quality for [kind]; when [sourceKnownLossy] is set, a lower [remote] quality caps it. */
    private fun bitrateFor(kind: NetworkKind, sourceKnownLossy: Boolean): Bitrate {
        val saved = when (kind) {
            NetworkKind.UNMETERED -> unmetered
            NetworkKind.METERED -> metered
        }.resolveForUpload(kind)
        val ceiling = remote?.resolveForUpload(kind)
        // Without a known-lossy source, [remote] is ignored entirely.
        if (sourceKnownLossy && ceiling != null) {
            // Only a ceiling strictly below the saved quality applies.
            return if (bitrate(ceiling) < bitrate(saved)) ceiling else saved
        }
        return saved
    }

    /** Bitrate with a missing kbps ranking infinitely high, so an unresolvable quality never lowers a ceiling. */
    private fun bitrate(quality: Bitrate): Int = quality.maxBitRate ?: Int.MAX_VALUE

    /** The quality a stream from [kind] is transcoded to, or null when it is not transcoded. */
    fun preferredDownloadQuality(
        kind: NetworkKind,
        on: SourceSnapshot? = null,
        sourceKnownLossy: Boolean = false,
        forPath: Boolean = false,
    ): Bitrate? {
        // The cap check uses the unclamped stream, since the clamped result is what it is compared
        // against.
        if (SupportedSuffixes.shouldUseFallback(on, computeStream(kind, on, sourceKnownLossy, forPath))) {
            return AudioFormats.defaultQuality
        }
        val resolvedStream = resolveStream(kind, on, sourceKnownLossy, forPath)
        // A null format or "raw" means the source plays untouched, so there is no quality to
        // report.
        val containerWillFireInService = resolvedStream.format != null && resolvedStream.format != "raw"
        if (!containerWillFireInService) return null // untouched source
        val bitrate = bitrateFor(kind, sourceKnownLossy)
        // This mirrors computeStream, where a saved ORIGINAL transcodes to MP3 192.
        return if (bitrate == Bitrate.ORIGINAL) Bitrate.MP3_192 else bitrate
    }

    /** True when the source bytes are kept instead of transcoding to [bitrate]. */
    private fun exceedsCap(
        bitrate: Bitrate,
        hasLossySuffix: Boolean,
        inputBitRateKbps: Int?,
        plainFLAC: Boolean,
        keepLossy: Boolean,
    ): Boolean {
        val kbps = bitrate.maxBitRate ?: return false
        bitrate.format ?: return false
        if (plainFLAC) return false
        if (hasLossySuffix) return false
        // Both the saved [keepLossyAsIs] and the per-call keepLossy must be set.
        if (keepLossyAsIs && keepLossy) return true
        // Example: with a 192 cap, a 128 kbps input keeps its bytes, while 320, 0 or unknown is
        // transcoded.
        return inputBitRateKbps != null && inputBitRateKbps > 0 && inputBitRateKbps <= kbps
    }
}
