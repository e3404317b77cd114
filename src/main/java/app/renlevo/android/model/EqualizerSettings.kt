/*
 * Holds an immutable equalizer configuration and turns it into ten gains, one for each fixed
 * graphic band. Base gains come from the preset or from the custom list. In parametric mode, each
 * band's own frequency, Q and filter type decide where its gain lands, and computeEffectiveGains
 * folds the result onto the fixed band grid.
 */
package app.renlevo.android.model

import kotlin.math.abs
import kotlin.math.ln

data class EqualizerSettings(
    val enabled: Boolean = false,
    val preset: FilterKind = FilterKind.FLAT,
    val customBandsDb: List<Float> = List(10) { 0f },
    val parametric: Boolean = false,
    val frequencies: List<Float> = bandFrequencies.map { it.toFloat() },
    val qs: List<Float> = List(10) { 1.41f },
    val preampDb: Float = 0f,
    val offInCar: Boolean = false,
    val types: List<EqualizerFilterType> = EqualizerFilterType.peakingList(),
    val autoPreamp: Boolean = true
) {
    // Only the enabled flag and the route are consulted, so an automotive route always turns the
    // equalizer off.
    fun isActive(routeIsAutomotive: Boolean): Boolean = enabled && !routeIsAutomotive

    val effectiveBandsDb: List<Float>
        get() = if (preset == FilterKind.CUSTOM) customBandsDb else preset.bandGainsDb()

    // Falls back to all-peaking unless parametric mode is on and exactly ten types are stored.
    val effectiveTypes: List<EqualizerFilterType>
        get() = if (parametric && types.size == 10) types else EqualizerFilterType.peakingList()

    // Restores only the parametric frequency, Q and type lists, keeping the enabled flag, preset,
    // gains and preamp.
    fun reset(): EqualizerSettings = copy(
        frequencies = bandFrequencies.map { it.toFloat() },
        qs = List(10) { 1.41f },
        types = EqualizerFilterType.peakingList()
    )

    // Maps the parametric bands onto the fixed graphic bands, clamped to +/-12 dB.
    fun computeEffectiveGains(): List<Float> {
        // Outside parametric mode, the preset or custom gains pass through unclamped.
        if (!parametric) return effectiveBandsDb

        val baseGains = effectiveBandsDb
        val peakingSum = MutableList(10) { 0f }
        val hasPeaking = MutableList(10) { false }
        val typesList = effectiveTypes

        // Each peaking band goes to the nearest fixed band on a log scale; the largest magnitude wins.
        baseGains.indices.forEach { i ->
            if (typesList.getOrElse(i) { EqualizerFilterType.PEAKING } == EqualizerFilterType.PEAKING) {
                val freq = frequencies.getOrNull(i) ?: return@forEach
                // For example, 90 Hz is about 0.36 from 63 Hz and about 0.33 from 125 Hz in
                // natural-log distance, so it maps to the 125 Hz band.
                val nearest = bandFrequencies.indices.minByOrNull { band ->
                    abs(ln(freq.toDouble()) - ln(bandFrequencies[band].toDouble()))
                } ?: return@forEach
                val gain = baseGains.getOrElse(i) { 0f }
                // If gains of 3 and -5 dB land on the same band, -5 is kept and they are not
                // summed.
                if (!hasPeaking[nearest] || abs(gain) > abs(peakingSum[nearest])) {
                    peakingSum[nearest] = gain
                    hasPeaking[nearest] = true
                }
            }
        }

        // Other filter types add their response at each fixed band frequency.
        val sampleRate = 48000.0
        baseGains.indices.forEach { i ->
            if (typesList.getOrElse(i) { EqualizerFilterType.PEAKING } != EqualizerFilterType.PEAKING) {
                // The response is evaluated at a fixed 48 kHz rate, whatever the playback rate is.
                val coeffs = BiquadCoefficients.coefficientsFor(
                    type = typesList[i],
                    frequencyHz = frequencies.getOrNull(i)?.toDouble() ?: return@forEach,
                    gainDb = baseGains[i].toDouble(),
                    q = qs.getOrElse(i) { 1.41f }.toDouble(),
                    sampleRateHz = sampleRate
                )
                bandFrequencies.indices.forEach { idx ->
                    val response = coeffs.responseDbAt(bandFrequencies[idx].toDouble(), sampleRate)
                    // Non-finite responses are skipped so that one bad value cannot turn a band
                    // into NaN or infinity.
                    if (response.isFinite()) {
                        peakingSum[idx] += response.toFloat()
                    }
                }
            }
        }

        // For example, a 10 dB peak plus a 5 dB shelf response gives 15, which is clamped to 12.
        return peakingSum.map { it.coerceIn(-12f, 12f) }
    }

    companion object {
        private val defaultGrid: LogFrequencyGrid by lazy { LogFrequencyGrid(512, audibleFrequencyRangeHz, 48000.0) }
        val bandFrequencies: List<Int> = listOf(32, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)
        val audibleFrequencyRangeHz: ClosedFloatingPointRange<Float> = 20f..20_000f
        val qRange: ClosedFloatingPointRange<Float> = 0.3f..10f
    }
}
