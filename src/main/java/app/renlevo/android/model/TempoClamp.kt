package app.renlevo.android.model

object TempoClamp {
    /**
     * Never returns below 50.0, whatever scaleByBitrate yields for this bitrate.
     */
    fun clampTempo(bitrate: Int): Double {
        val base = 50.0
        val scaled = TempoCalculator.scaleByBitrate(base, bitrate)

        // Enforce minimum tempo
        return maxOf(50.0, scaled)
    }

    /** The now-playing bar's band (48 dp at 100 %, the bar's height in CoverImageLoader.14) at [textPercent]. */
    fun bandHeight(textPercent: Int): Float = TempoCalculator.scaleByBitrate(48.0, textPercent).toFloat()
}
