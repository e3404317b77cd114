package app.renlevo.android.model

import java.math.BigDecimal
import kotlin.math.floor

/**
 * The fade-duration scale + formatting, in seconds.
 */
object FadeDurations {
    private val SPEEDS = listOf(0.2, 0.3, 0.5, 0.75, 1.0, 1.5, 2.0)

    /** The selectable fade durations, in seconds. */
    val speeds: List<Double>
        get() = SPEEDS

    /** `0.5 → "0.5 seconds"`, `1.0 → "1 second"`, `2.0 → "2 seconds"` — rounded to 2 dp. */
    fun formatSeconds(seconds: Double): String {
        // Math.round gives a Long; dividing by 100.0 keeps two decimals, e.g. 0.749 becomes 0.75.
        val rounded = Math.round(seconds * 100) / 100.0
        val text =
            if (rounded == floor(rounded)) {
                java.lang.Long.toString(rounded.toLong())
            } else {
                // BigDecimal.valueOf uses the shortest decimal text, and toPlainString avoids
                // exponent notation.
                BigDecimal.valueOf(rounded).stripTrailingZeros().toPlainString()
            }
        // Singular only for exactly 1 after rounding, so 0.999 reads "1 second".
        return "$text ${if (rounded == 1.0) "second" else "seconds"}"
    }

    /** Clamps [seconds] into 0.2…2.0. A non-finite duration (NaN/±Inf) falls back to the
     *  default (0.5 s) instead: `coerceIn` propagates NaN and an infinite duration would make
     *  a fade run forever. */
    fun clampDuration(seconds: Double): Double {
        if (seconds.isNaN() || seconds.isInfinite()) return 0.5
        return seconds.coerceIn(0.2, 2.0)
    }
}
