/*
 * Formats counts as short strings such as "1.2K" or "15M", rounding half up to one decimal and
 * dropping a trailing ".0". When rounding reaches the next unit, the next unit is used instead.
 * formatWithUnit appends an uppercase unit word chosen by the count source.
 */
package app.renlevo.android.model

object CountFormatter {
    fun format(count: Long): String = when {
        count < 1_000 -> count.toString()
        count < 1_000_000L -> formatScaled(count, 1_000L, "K")
        count < 1_000_000_000L -> formatScaled(count, 1_000_000L, "M")
        else -> formatScaled(count, 1_000_000_000L, "B")
    }

    fun formatWithUnit(count: Long, unit: MyPlayCountSource): String =
        "${format(count)} ${unit.unitLabel().uppercase()}"

    private fun formatScaled(count: Long, divisor: Long, suffix: String): String {
        // Rounds to tenths of the unit in integer math, e.g. 1_234 with divisor 1_000 gives
        // (12_340 + 500) / 1_000 = 12, shown as "1.2K".
        val tenths = (count * 10 + (divisor / 2)) / divisor
        // Ten or more units are shown without a decimal, e.g. 15_000 gives "15K".
        if (tenths >= 100L) {
            val whole = (count + divisor / 2) / divisor
            // Example: 999_950 rounds to 1_000K, so it is formatted again with divisor 1_000_000
            // and becomes "1M". At billions there is no larger unit, so "B" stays even past 999.
            return if (divisor < 1_000_000_000L && whole >= 1_000L) {
                formatScaled(count, divisor * 1_000, nextSuffix(suffix))
            } else {
                whole.toString() + suffix
            }
        }
        val whole = tenths / 10
        val decimal = tenths % 10
        return if (decimal == 0L) whole.toString() + suffix else whole.toString() + "." + decimal + suffix
    }

    /** What a count from [this] source counts: Last.fm's scrobbles or the server's plays. */
    private fun MyPlayCountSource.unitLabel(): String = if (this == MyPlayCountSource.LASTFM) "scrobbles" else "plays"

    /**
     * "B" maps to itself, but the divisor check above stops any step past billions.
     */
    private fun nextSuffix(suffix: String): String = when (suffix) {
        "K" -> "M"
        "M" -> "B"
        else -> suffix
    }
}
