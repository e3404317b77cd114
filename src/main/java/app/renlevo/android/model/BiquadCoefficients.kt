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
    fun responseDbAt(frequencyHz: Double, sampleRateHz: Double): Double {
        val w = 2 * PI * frequencyHz / sampleRateHz
        val numRe = b0 + b1 * cos(w) + b2 * cos(2 * w)
        val numIm = -(b1 * sin(w) + b2 * sin(2 * w))
        val denRe = 1 + a1 * cos(w) + a2 * cos(2 * w)
        val denIm = -(a1 * sin(w) + a2 * sin(2 * w))
        return 10 * log10((numRe * numRe + numIm * numIm) / (denRe * denRe + denIm * denIm))
    }

    companion object {
        fun coefficientsFor(
            type: EqualizerFilterType,
            frequencyHz: Double,
            gainDb: Double,
            q: Double,
            sampleRateHz: Double,
        ): BiquadCoefficients {
            val a = 10.0.pow(gainDb / 40)
            val w0 = 2 * PI * frequencyHz / sampleRateHz
            val cosW = cos(w0)
            val alpha = sin(w0) / (2 * q)
            val twoSqrtAAlpha = 2 * sqrt(a) * alpha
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
            val a0 = den[0]
            return BiquadCoefficients(b[0] / a0, b[1] / a0, b[2] / a0, den[1] / a0, den[2] / a0)
        }
    }
}
