package app.renlevo.desktop.player

/**
 * Sums server-side progress and measured client-side progress, capped by the known media
 * duration.
 */
fun clampedSum(serverMs: Long, clientMs: Long, durationMs: Long): Long {
    val safeServerMs = serverMs.coerceAtLeast(0L)
    val total = safeServerMs + clientMs.coerceAtLeast(0L)
    // With a known duration the result stays between server progress and the larger of server
    // progress and duration: 170000 + 20000 with duration 180000 gives 180000. A duration of 0 or
    // less leaves the sum uncapped.
    return if (durationMs > 0) total.coerceIn(safeServerMs, maxOf(safeServerMs, durationMs)) else total
}

/**
 * True when the indices are equal and [isFilterChange] is false.
 */
fun matchesIndex(selectedIndex: Int, currentIndex: Int, isFilterChange: Boolean): Boolean =
    !isFilterChange && selectedIndex == currentIndex
