/*
 * Gathers the gains, frequencies, Q values, filter types and preamp used to draw an equalizer
 * curve, in either parametric or uniform mode. create picks the band data by mode. from reads a
 * settings object through create, then sets limiterFollows only in parametric mode.
 */
package app.renlevo.android.model

data class EqualizerCurveInput(
    val gains: List<Float>,
    val frequencies: List<Float>,
    val qs: List<Float>,
    val types: List<EqualizerFilterType>,
    val preampDb: Float,
    /** Parametric preamp follows the limiter; uniform restore leaves it independent. */
    val limiterFollows: Boolean = false,
) {
    companion object {
        fun create(
            parametric: Boolean,
            gains: List<Float>,
            frequencies: List<Float>,
            qs: List<Float>,
            types: List<EqualizerFilterType>,
            preampDb: Float,
        ): EqualizerCurveInput =
            if (parametric) {
                // Parametric values pass through unchanged, and limiterFollows stays false unless
                // from overrides it.
                EqualizerCurveInput(gains, frequencies, qs, types, preampDb)
            } else {
                // Uniform mode draws the fixed bands with a constant Q and the default filter types.
                EqualizerCurveInput(
                    gains,
                    EqualizerSettings.bandFrequencies.map { it.toFloat() },
                    List(10) { 1.41f },
                    EqualizerFilterType.peakingList(),
                    preampDb,
                )
            }

        /**
         * effectiveBandsDb is passed as the gains. copy sets limiterFollows afterwards, because
         * create always leaves it at its default.
         */
        fun from(settings: EqualizerSettings): EqualizerCurveInput =
            create(
                settings.parametric,
                settings.effectiveBandsDb,
                settings.frequencies,
                settings.qs,
                settings.types,
                settings.preampDb,
            ).copy(limiterFollows = settings.parametric)
    }
}
