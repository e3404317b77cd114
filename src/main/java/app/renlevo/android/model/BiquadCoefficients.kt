/*
 * Builds normalised biquad sections from a filter type, gain, centre frequency and Q, and measures
 * their response. create widens its Float settings to Double and hands them to coefficientsFor.
 * responseDbAt evaluates the result through magnitudeSquared. scale folds a linear preamp gain
 * into the numerator only, which leaves the poles unchanged.
 */
package app.renlevo.android.model

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * One second-order filter section (peaking or shelf, after the usual audio-EQ cookbook formulas),
 * normalised so a0 is 1. [responseDbAt] is its gain in dB at a frequency.
 */
data class BiquadCoefficients(
    val b0: Double,
    val b1: Double,
    val b2: Double,
    val a1: Double,
    val a2: Double,
) {
    /**
     * Converts the frequency to radians per sample and takes 10·log10 of |H|², which equals
     * 20·log10 |H|. ZERO therefore reads 0 dB at every frequency.
     */
    fun responseDbAt(frequencyHz: Double, sampleRateHz: Double): Double {
        val w = 2 * PI * frequencyHz / sampleRateHz
        return 10 * log10(magnitudeSquared(cos(w), sin(w), cos(2 * w), sin(2 * w)))
    }

    /** |H|² at the angular frequency whose cos, sin, cos 2ω and sin 2ω are given. */
    fun magnitudeSquared(cosW: Double, sinW: Double, cos2W: Double, sin2W: Double): Double {
        // Substitutes z⁻¹ = cos ω − j sin ω, so each delay term adds its coefficient times cos to
        // the real part and minus its coefficient times sin to the imaginary part. The leading
        // denominator term is 1 because every section is normalised.
        val numRe = b0 + b1 * cosW + b2 * cos2W
        val numIm = -(b1 * sinW + b2 * sin2W)
        val denRe = 1 + a1 * cosW + a2 * cos2W
        val denIm = -(a1 * sinW + a2 * sin2W)
        return (numRe * numRe + numIm * numIm) / (denRe * denRe + denIm * denIm)
    }

    /** The same section with its output multiplied by [linear], which carries a preamp gain. */
    fun scale(linear: Double): BiquadCoefficients = copy(b0 = b0 * linear, b1 = b1 * linear, b2 = b2 * linear)

    companion object {
        /** A section that passes the signal unchanged. */
        val ZERO = BiquadCoefficients(1.0, 0.0, 0.0, 0.0, 0.0)

        fun create(type: EqualizerFilterType, gainDb: Float, frequencyHz: Float, q: Float, sampleRateHz: Double): BiquadCoefficients =
            coefficientsFor(type, frequencyHz.toDouble(), gainDb.toDouble(), q.toDouble(), sampleRateHz)

        fun coefficientsFor(
            type: EqualizerFilterType,
            frequencyHz: Double,
            gainDb: Double,
            q: Double,
            sampleRateHz: Double,
        ): BiquadCoefficients {
            // The square of A is the linear gain: 6 dB gives A ≈ 1.41 and A² ≈ 2, while 0 dB gives
            // A = 1.
            val a = 10.0.pow(gainDb / 40)
            val w0 = 2 * PI * frequencyHz / sampleRateHz
            val cosW = cos(w0)
            val alpha = sin(w0) / (2 * q)
            val twoSqrtAAlpha = 2 * sqrt(a) * alpha
            // At 0 dB A is 1, and for each of the three types the numerator then equals the
            // denominator, so the section is flat.
            val (b, den) = when (type) {
                EqualizerFilterType.PEAKING ->
                    doubleArrayOf(1 + alpha * a, -2 * cosW, 1 - alpha * a) to
                        doubleArrayOf(1 + alpha / a, -2 * cosW, 1 - alpha / a)
                EqualizerFilterType.LOW_SHELF ->
                    doubleArrayOf(
                        a * ((a + 1) - (a - 1) * cosW + twoSqrtAAlpha),
                        2 * a * ((a - 1) - (a + 1) * cosW),
                        a * ((a + 1) - (a - 1) * cosW - twoSqrtAAlpha),
                    ) to doubleArrayOf(
                        (a + 1) + (a - 1) * cosW + twoSqrtAAlpha,
                        -2 * ((a - 1) + (a + 1) * cosW),
                        (a + 1) + (a - 1) * cosW - twoSqrtAAlpha,
                    )
                EqualizerFilterType.HIGH_SHELF ->
                    doubleArrayOf(
                        a * ((a + 1) + (a - 1) * cosW + twoSqrtAAlpha),
                        -2 * a * ((a - 1) + (a + 1) * cosW),
                        a * ((a + 1) + (a - 1) * cosW - twoSqrtAAlpha),
                    ) to doubleArrayOf(
                        (a + 1) - (a - 1) * cosW + twoSqrtAAlpha,
                        2 * ((a - 1) - (a + 1) * cosW),
                        (a + 1) - (a - 1) * cosW - twoSqrtAAlpha,
                    )
            }
            // Dividing all five by a0 makes the denominator start with 1, the form
            // magnitudeSquared expects.
            val a0 = den[0]
            return BiquadCoefficients(b[0] / a0, b[1] / a0, b[2] / a0, den[1] / a0, den[2] / a0)
        }
    }
}
