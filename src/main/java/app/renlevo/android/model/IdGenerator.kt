package app.renlevo.android.model

import java.util.concurrent.atomic.AtomicLong

/**
 * Mints unique stable ids and provides generic id-keyed list operations.
 */
object IdGenerator {
    /**
     * Ids start at 1 and are unique only within this process.
     */
    private val counter = AtomicLong()

    /** Mints the next unique stable id. */
    fun nextId(): Long = counter.incrementAndGet()

    // Generic id-keyed list ops. [idOf] is the element's stable id. Removing by
    // id drops EVERY occurrence.

    fun <T> removeById(list: List<T>, id: Long, idOf: (T) -> Long): List<T> =
        list.filter { idOf(it) != id }

    /** Replaces the first element with [id] by [replacement]; returns [list] unchanged when [id] is absent. */
    fun <T> replaceById(list: List<T>, id: Long, idOf: (T) -> Long, replacement: T): List<T> {
        val index = list.indexOfFirst { idOf(it) == id }
        // When the id is absent, the same list instance is returned rather than a copy.
        if (index < 0) return list
        // Only the first match is replaced; later elements with the same id keep their old value.
        return list.toMutableList().also { it[index] = replacement }
    }
}
