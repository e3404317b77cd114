package app.renlevo.android.model

/**
 * Shuffle mix state: a fixed candidate pool plus one page of it ([pageSize] items from [pageStart]).
 * [nextPage] advances through the same pool and is null once the pool is consumed.
 */
data class ShufflePage<T>(
    val pool: List<T>,
    val pageSize: Int = 5,
    val pageStart: Int = 0,
) {
    init {
        require(pageSize >= 1) { "a page holds at least one song" }
    }

    /** The pool slice that is the current page. */
    fun pageRange(): IntRange {
        // Clamping the start makes a pageStart past the end give an empty range, so slice does not
        // throw.
        val start = pageStart.coerceAtMost(pool.size)
        return start until (start + pageSize).coerceAtMost(pool.size)
    }

    fun page(): List<T> = pool.slice(pageRange())

    /**
     * E.g. pool 12 with size 5: pages start at 0, 5 and 10. At 10, 15 < 12 fails, so there is no
     * next page.
     */
    fun hasNext(): Boolean = pageStart + pageSize < pool.size

    /** The next page from the same pool, or null once it is exhausted. */
    fun nextPage(): ShufflePage<T>? =
        if (hasNext()) ShufflePage(pool, pageSize, pageStart + pageSize) else null

    /**
     * Returns the pool with the item at [index] moved to the front; the rest keep their order.
     * Out of range (or empty pool) just returns the pool as-is.
     */
    fun moveToFront(index: Int): List<T> {
        if (index !in pool.indices) return pool
        val reordered = pool.toMutableList()
        // removeAt works on a copy, so pool itself is unchanged.
        return listOf(reordered.removeAt(index)) + reordered
    }

    override fun toString(): String = "ShuffleMixChoices(pool=$pool, pageSize=$pageSize, pageStart=$pageStart)"
}
