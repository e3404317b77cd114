/*
 * Formats gains as signed text rounded to a tenth, and parses typed text back into a rounded,
 * clamped gain.
 */
package app.renlevo.android.model

import kotlin.math.abs
import kotlin.math.roundToInt

object GainFormatter {
    fun formatGain(value: Float): String {
        val rounded = roundToTenth(value)
        val sign = if (rounded < 0) "-" else "+"
        val magnitude = abs(rounded)
        // Whole values drop the decimal: 2.96 rounds to 3.0 and prints "+3", while -1.24 prints
        // "-1.2". Zero prints "+0".
        return if (abs(magnitude - magnitude.roundToInt()) < 0.05f) {
            "$sign${magnitude.roundToInt()}"
        } else {
            val tenths = (magnitude * 10).roundToInt()
            "$sign${tenths / 10}.${tenths % 10}"
        }
    }

    fun parseGain(text: String, limit: Float): Float? {
        // A comma works as the decimal point. With limit 12, "12,34" rounds to 12.3 and clamps to
        // 12.0.
        val normalized = text.trim().replace(',', '.').removePrefix("+").trim()
        if (normalized.isEmpty()) return null
        val parsed = normalized.toFloatOrNull()?.takeIf(Float::isFinite) ?: return null
        return roundToTenth(parsed).coerceIn(-limit, limit)
    }

    fun roundToTenth(value: Float): Float = (value * 10).roundToInt() / 10f
}
