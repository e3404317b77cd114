package app.renlevo.android.model

/**
 * The lossiness badge codes shown across the UI.
 */
object QualityLabelFactory {
    /** The factory itself, under the name the quality badges call. */
    val instance: QualityLabelFactory get() = this

    /**
     * The quality badge a track carries, or null: "show lossiness" off, or
     * [AudioClassifier] calls the track standard.
     */
    fun qualityFor(track: Track, showLossiness: Boolean): LossyQuality? {
        if (!showLossiness) return null
        val quality = AudioClassifier.classify(track)
        // STANDARD is dropped here, so a badge built from this result never shows STANDARD.
        return if (quality == LossyQuality.STANDARD) null else quality
    }

    /** Compact single-code label. */
    fun shortCode(quality: LossyQuality): String = when (quality) {
        LossyQuality.HI_RES -> "HR"
        LossyQuality.LOSSLESS -> "LL"
        LossyQuality.HIGH -> "HQ"
        // STANDARD gets an empty code, not null, so callers get a String for every quality.
        LossyQuality.STANDARD -> ""
    }
}
