/*
 * Formats equalizer values as display text in a fixed root locale, and parses typed gain and
 * frequency text back into floats. Parsed results are clamped to the audible frequency range or to
 * the default gain range. Both parsers share one number normalizer that accepts a comma as the
 * decimal separator and a leading plus sign.
 */
package app.renlevo.android.model

import java.util.Locale
import kotlin.math.roundToInt

object EqualizerFormatter {
    val bandLabels = listOf("31", "63", "125", "250", "500", "1k", "2k", "4k", "8k", "16k")

    fun formatWholeNumber(value: Float): String = value.roundToInt().toString()

    fun formatTwoDecimals(value: Float): String = String.format(Locale.ROOT, "%.2f", value)

    fun formatOneDecimal(value: Float): String = String.format(Locale.ROOT, "%.1f", value)

    /**
     * Values of 1000 or more switch to kilohertz with one decimal, so 1500 gives "1.5k" and 440
     * gives "440".
     */
    fun formatCompactFrequency(value: Float): String =
        if (value >= 1000f) String.format(Locale.ROOT, "%.1fk", value / 1000f)
        else String.format(Locale.ROOT, "%.0f", value)

    fun formatFrequency(value: Float): String =
        if (value >= 1000f) String.format(Locale.ROOT, "%.2f kHz", value / 1000f)
        else String.format(Locale.ROOT, "%.0f Hz", value)

    fun parseGain(text: String): Float? =
        GainFormatter.parseGain(text, 12f)

    fun parseFrequency(text: String): Float? {
        val trimmed = text.trim().lowercase(Locale.ROOT)
        // Any 'k' marks kilohertz, so "2.5k" and "2.5 kHz" both become 2500 Hz before clamping.
        val isKilohertz = trimmed.contains('k')
        val number = parseNumber(
            trimmed
                .replace("khz", "")
                .replace("hz", "")
                .replace("k", "")
                .trim()
        ) ?: return null
        return (if (isKilohertz) number * 1000f else number).coerceIn(
            EqualizerSettings.audibleFrequencyRangeHz.start,
            EqualizerSettings.audibleFrequencyRangeHz.endInclusive
        )
    }

    fun parseClampedGain(text: String): Float? =
        parseNumber(text)?.coerceIn(EqualizerGraphGeometry.DEFAULT_GAIN_RANGE.start, EqualizerGraphGeometry.DEFAULT_GAIN_RANGE.endInclusive)

    private fun parseNumber(text: String): Float? {
        val normalized = text.trim()
            .replace(',', '.')
            .removePrefix("+")
            .trim()
        if (normalized.isEmpty()) return null
        // Empty text, unparseable text, infinity and NaN all give null.
        return normalized.toFloatOrNull()?.takeIf { it.isFinite() }
    }
}
