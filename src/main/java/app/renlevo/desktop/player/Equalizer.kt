/*
 * Estimates the magnitude response of a ten-band equalizer and derives the preamp cut that keeps
 * the response peak at 0 dB. designBiquads turns the band centres into filter coefficients.
 * responseDb adds each band's weighted filter response to a unity path at every requested
 * frequency. computePreamp scans that curve over the cached analysis grid, and outputGain adds the
 * clamped manual preamp to that cut when auto-preamp is enabled.
 */
package app.renlevo.desktop.player

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

/**
 * Computes approximate EQ response + auto-preamp for the desktop player.
 *
 * The response curve is built from one peaking biquad per band (designed at
 * 48 kHz by default) and evaluated on a log-spaced analysis grid plus the
 * band center frequencies.
 */
object Equalizer {
    private val bandFrequencies = listOf(
        31.25,
        62.5,
        125.0,
        250.0,
        500.0,
        1_000.0,
        2_000.0,
        4_000.0,
        8_000.0,
        16_000.0,
    )
    /**
     * Cached because 48 kHz is responseDb's default; any other sample rate is redesigned on every
     * call.
     */
    private val defaultBiquads by lazy { designBiquads(48_000.0) }
    private val analysisFrequencies by lazy {
        val range = app.renlevo.android.model.EqualizerSettings.audibleFrequencyRangeHz
        val start = range.start.toDouble()
        val end = range.endInclusive.toDouble()
        (0 until 512).map { i ->
            val t = i / 511.0
            // t runs from 0 to 1, so the points span the range geometrically end to end; appending
            // the band centres makes 522 frequencies, so a peak exactly at a band is not missed.
            start * Math.pow(end / start, t)
        } + bandFrequencies
    }

    /**
     * Each band's term is alpha*(1 - z^-2) / (1 - gamma*z^-1 + beta*z^-2).
     */
    private class Biquad(val alpha: Double, val beta: Double, val gamma: Double)

    /** Negated highest finite boost of the response curve, or 0 when nothing is boosted. */
    fun computePreamp(gains: List<Float>): Float {
        /**
         * Only boosts can lift the curve above 0 dB, so flat or all-cut settings skip the
         * analysis.
         */
        if (gains.none { it > 0f }) return 0f
        val response = responseDb(analysisFrequencies, gains)
        /**
         * Drops the negative infinity that responseDb returns for a zero magnitude.
         */
        val maxBoost = response.filter { it.isFinite() }.maxOrNull() ?: 0.0
        return if (maxBoost > 0.0) -maxBoost.toFloat() else 0f
    }

    fun responseDb(frequencies: List<Double>, gains: List<Float>, sampleRate: Double = 48_000.0): List<Double> {
        val biquads = if (sampleRate == 48_000.0) defaultBiquads else designBiquads(sampleRate)
        val linearGains = biquads.indices.map { index ->
            val gain = gains.getOrElse(index) { 0f }.coerceIn(-20f, 20f)
            // Stores the excess over unity, so a 0 dB band adds nothing and is skipped below. For
            // example, +6 dB gives about 0.995 and -20 dB gives -0.9; bands missing from gains
            // count as 0 dB.
            10.0.pow(gain / 20.0) - 1.0
        }
        return frequencies.map { frequency ->
            val omega = 2.0 * Math.PI * frequency / sampleRate
            val cos1 = cos(omega)
            // The sines are negated so the terms evaluate the filter at z^-1 = e^(-j*omega).
            val sin1 = -sin(omega)
            val cos2 = cos(2.0 * omega)
            val sin2 = -sin(2.0 * omega)
            // Band terms are summed in parallel onto this unity path rather than cascaded.
            var real = 1.0
            var imag = 0.0
            biquads.forEachIndexed { index, biquad ->
                val linearGain = linearGains[index]
                if (biquad == null || linearGain == 0.0) return@forEachIndexed
                val numReal = biquad.alpha * (1.0 - cos2)
                val numImag = biquad.alpha * (-sin2)
                val denReal = 1.0 - biquad.gamma * cos1 + biquad.beta * cos2
                val denImag = -biquad.gamma * sin1 + biquad.beta * sin2
                val denominator = denReal * denReal + denImag * denImag
                // Written as a negated comparison so a NaN denominator is skipped too, since NaN >
                // 0 is false.
                if (!(denominator > 0.0)) return@forEachIndexed
                // Complex division N/D computed as N times the conjugate of D over |D|^2.
                real += linearGain * (numReal * denReal + numImag * denImag) / denominator
                imag += linearGain * (numImag * denReal - numReal * denImag) / denominator
            }
            val magnitude = hypot(real, imag)
            if (magnitude > 0.0) 20.0 * log10(magnitude) else Double.NEGATIVE_INFINITY
        }
    }

    /**
     * Distance from 0 dB to the highest point of the actual boosted response curve.
     */
    fun preampGain(settings: app.renlevo.android.model.EqualizerSettings): Float =
        computePreamp(settings.computeEffectiveGains())

    /** Clamped manual preamp plus the auto-preamp when it is enabled. */
    fun outputGain(settings: app.renlevo.android.model.EqualizerSettings): Float =
        settings.preampDb.coerceIn(-12f, 12f) + if (settings.autoPreamp) preampGain(settings) else 0f

    private fun designBiquads(sampleRate: Double): List<Biquad?> {
        val sqrtTwo = 2.0.pow(0.5)
        val qFactor = 0.5 * (sqrtTwo + 1.0)
        val qFactorInverse = 0.5 * (sqrtTwo - 1.0)
        // At 48 kHz Nyquist is 24 kHz, so all ten bands get a filter.
        return bandFrequencies.map { frequency ->
            // Bands above Nyquist get no filter.
            if (frequency > sampleRate * 0.5) return@map null
            val omega = 2.0 * Math.PI * frequency / sampleRate
            val omegaForQ = omega / sqrtTwo
            val alpha = sin(omegaForQ)
            val beta = sin(omegaForQ * qFactor) * sin(omegaForQ * qFactorInverse)
            // Dividing by this term normalizes the leading denominator coefficient to 1.
            val denominator = alpha * 0.5 + beta
            Biquad(
                alpha = beta / denominator,
                beta = (alpha * 0.5 - beta) / denominator,
                gamma = alpha * cos(omega) / denominator,
            )
        }
    }
}
