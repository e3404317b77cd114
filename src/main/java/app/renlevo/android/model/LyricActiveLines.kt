package app.renlevo.android.model

/**
 * The active lyric line ([primary]) together with every line that is active at the
 * same position ([overlapping]). All of them are highlighted together.
 */
data class LyricActiveLines(
    val primary: Int,
    val overlapping: Set<Int>,
) {
    /**
     * The line to anchor scrolling on: [primary], unless an overlapping line comes
     * before it; then the earliest overlapping line, but at most two lines above
     * [primary]. A negative [primary] is returned unchanged.
     */
    val adjustedPrimary: Int
        get() {
            if (primary < 0) return primary
            val earliest = overlapping.minOrNull() ?: return primary
            if (earliest >= primary) return primary
            // Cap at two lines above primary. E.g. primary 5 and overlapping {1, 4} give earliest
            // 1, so the result is max(1, 3) = 3.
            return maxOf(earliest, primary - 2)
        }

    companion object {
        /**
         * Shortcut for [adjustedPrimary] of a [LyricActiveLines] built from
         * [firstIndex] and [overlapping].
         */
        fun adjustedPrimaryFor(firstIndex: Int, overlapping: Set<Int>): Int =
            LyricActiveLines(firstIndex, overlapping).adjustedPrimary
    }
}
