package app.renlevo.android.model.connect

object IndexOps {
    /**
     * Compute the sequence of single-item moves (from, to) that transform
     * the identity order of [order]'s indices into [order].
     */
    fun computeMoves(order: List<Int>): List<Pair<Int, Int>> {
        // order must be a permutation of its indices; otherwise indexOf returns -1 and removeAt
        // throws.
        val working = order.indices.toMutableList()
        val moves = mutableListOf<Pair<Int, Int>>()
        for (i in order.indices) {
            val item = order[i]
            val from = working.indexOf(item)
            if (from == i) continue
            // Each move is applied before the next lookup, so later "from" values refer to the
            // already-moved list.
            val moved = working.removeAt(from)
            working.add(i, moved)
            // Example: [2, 0, 1] gives the single move (2, 0); positions 1 and 2 then already
            // match.
            moves.add(Pair(from, i))
        }
        return moves
    }

    /** Indices valid for a queue of [count] items: distinct, in-range, not [active], descending order. */
    fun validIndicesExcept(indices: List<Int>, active: Int, count: Int): List<Int> =
        indices.distinct().filter { it in 0 until count && it != active }.sortedDescending()

    /**
     * Reinsert the items at [indices] (original pre-move positions) into the
     * list of `size` items as one contiguous, ascending block. [target] is the
     * drop position in the original order (0..size); moved items that lie
     * before [target] shift the insertion point left accordingly.
     *
     * Returns the resulting item order, or `null` for an invalid commit
     * (no indices, an out-of-bounds index, or a target outside 0..size).
     */
    fun reinsertAt(size: Int, indices: List<Int>, target: Int): List<Int>? {
        val sorted = indices.distinct().sorted()
        if (sorted.isEmpty() || sorted.any { it !in 0 until size }) return null
        if (target !in 0..size) return null
        val moved = sorted.toSet()
        val remaining = (0 until size).filter { it !in moved }.toMutableList()
        // Example: size 5, indices [1, 3], target 4 leaves remaining [0, 2, 4]; two moved items
        // lie before 4, so the insertion is at 2, giving [0, 2, 1, 3, 4].
        val insertAt = (target - sorted.count { it < target }).coerceIn(0, remaining.size)
        remaining.addAll(insertAt, sorted)
        return remaining
    }
}
