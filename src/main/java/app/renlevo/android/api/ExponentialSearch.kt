package app.renlevo.android.api

/**
 * Finds how many leading indices satisfy a predicate that holds up to some boundary and
 * fails after it, using an exponential probe followed by a binary search.
 */
object ExponentialSearch {

    /**
     * @param start optional hint; when the predicate holds at `start - 1` but not at `start`,
     *   [start] is returned without further probing.
     * @param predicate `true` means this index lies within the boundary.
     * @return the number of leading indices for which [predicate] holds, 0 if it fails at
     *   index 0, or the probe size once that exceeds 50,000,000.
     */
    suspend fun findUpperBound(start: Int?, predicate: suspend (Int) -> Boolean): Int {
        // 1. If we have a sensible hint, test it first.
        if (start != null && start > 0) {
            // Costs two predicate calls. It returns early only when the hint lands exactly on the
            // boundary.
            if (predicate(start - 1)) {
                if (!predicate(start)) return start
            }
        }
        // 2. If index 0 fails the predicate, nothing matches.
        if (!predicate(0)) return 0

        // 3. Exponential probe to find the upper-bound index.
        var lo = 1
        // The probe starts from the hint. A hint of 5 gives hi = 6, and without a hint hi = 2.
        var hi = maxOf(2, (start ?: 0) + 1)
        // Invariant: predicate(lo - 1) holds and predicate(hi - 1) fails. For a boundary of 10, hi
        // goes 2, 4, 8, 16, ending with lo = 8 and hi = 16.
        while (predicate(hi - 1)) {
            lo = hi
            hi *= 2
            // Past the cap the result is the probe size, not an exact count.
            if (hi > 50_000_000) return hi  // safety cap
        }

        // 4. Binary search between known match (lo) and first non-match (hi).
        while (lo < hi - 1) {
            val mid = (lo + hi) / 2
            if (predicate(mid - 1)) lo = mid else hi = mid
        }
        return lo
    }
}
