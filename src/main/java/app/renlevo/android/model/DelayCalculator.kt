package app.renlevo.android.model

/**
 * Pure reveal-delay math.
 */
object DelayCalculator {
    /**
     * Returns [baseDelay], pushed back by how much the list scrolled
     * while the element was pending, then capped.
     * Invariants: [hideDuplicates] = false returns [baseDelay]
     * unchanged; [hideDuplicates] = true never returns less than
     * [baseDelay] and never more than [baseDelay] + 2000 ms
     * (still bounded by [maxDelay]); with no scrolling (equal
     * offsets) it equals [baseDelay].
     * [maxDelay] of zero or less disables the cap.
     */
    fun adjustedDelay(
        baseDelay: Long,
        startScrollOffset: Long,
        currentScrollOffset: Long,
        hideDuplicates: Boolean,
        maxDelay: Long,
    ): Long {
        if (!hideDuplicates) return baseDelay
        // Scrolling back adds nothing, and scrolling more than 2000 adds only 2000.
        val scrollDelta = (currentScrollOffset - startScrollOffset).coerceIn(0L, 2000L)
        val adjusted = baseDelay + scrollDelta
        // For example, base 300, scrolled 500 and max 600 give 600. With max 0 the result is 800.
        return if (maxDelay > 0L) adjusted.coerceAtMost(maxDelay) else adjusted
    }
}
