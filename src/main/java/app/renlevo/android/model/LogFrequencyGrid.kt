/*
 * Evaluates an equalizer curve's combined response in decibels at a fixed set of log-spaced
 * frequencies. The constructor spaces the points geometrically across the range and precomputes
 * cos and sin of ω and 2ω for each point at the sample rate. As a result, computeMagnitudeDb only
 * has to build the bands from the curve and multiply each band's squared magnitude per point. A
 * shared 160-point instance is created lazily on the first read of default.
 */
package app.renlevo.android.model

import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

class LogFrequencyGrid(
    pointCount: Int,
    range: ClosedFloatingPointRange<Float> = EqualizerSettings.audibleFrequencyRangeHz,
    private val sampleRate: Double = 48_000.0,
) {
    val frequencies: List<Double>
    private val cosOmega: DoubleArray
    private val sinOmega: DoubleArray
    private val cosTwoOmega: DoubleArray
    private val sinTwoOmega: DoubleArray

    init {
        // At least two points keep the spacing divisor count - 1 above zero.
        val count = pointCount.coerceAtLeast(2)
        val minF = range.start.toDouble()
        val maxF = range.endInclusive.toDouble()
        frequencies = List(count) { i ->
            val t = i.toDouble() / (count - 1).toDouble()
            // Each step multiplies the frequency by the same factor: a 20..20000 Hz range with 4
            // points gives 20, 200, 2000 and 20000.
            minF * (maxF / minF).pow(t)
        }
        val omegas = frequencies.map { 2.0 * PI * it / sampleRate }
        cosOmega = DoubleArray(count) { kotlin.math.cos(omegas[it]) }
        sinOmega = DoubleArray(count) { sin(omegas[it]) }
        cosTwoOmega = DoubleArray(count) { kotlin.math.cos(2.0 * omegas[it]) }
        sinTwoOmega = DoubleArray(count) { sin(2.0 * omegas[it]) }
    }

    fun computeMagnitudeDb(curve: EqualizerCurveInput): List<Double> {
        val bands = EqualizerBandFactory.createBands(
            bandCountDb = curve.gains,
            frequencies = curve.frequencies,
            qs = curve.qs,
            types = curve.types,
            preampDb = curve.preampDb,
            sampleRate = sampleRate,
        )
        return frequencies.indices.map { i ->
            val magnitudeSq = bands.fold(1.0) { acc, band ->
                acc * band.magnitudeSquared(cosOmega[i], sinOmega[i], cosTwoOmega[i], sinTwoOmega[i])
            }
            // Squared magnitudes multiply across bands, and 10·log10 turns the product into dB; a
            // product of zero or below maps to negative infinity.
            if (magnitudeSq > 0.0) 10.0 * log10(magnitudeSq) else Double.NEGATIVE_INFINITY
        }
    }

    companion object {
        private val defaultLazy: Lazy<LogFrequencyGrid> = lazy { LogFrequencyGrid(160) }

        val default: LogFrequencyGrid
            get() = defaultLazy.value
    }
}
