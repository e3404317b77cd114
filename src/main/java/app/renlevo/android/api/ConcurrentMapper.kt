package app.renlevo.android.api

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Bounded-parallel map over a list.
 *
 * Results are returned in the **same order** the inputs appeared in;
 * null results are dropped.
 */
internal object ConcurrentMapper {
    /**
     * Bounded-parallel map. Up to [concurrency] in-flight calls; results
     * collected in input order.
     */
    suspend fun <I, V> mapConcurrently(
        list: List<I>,
        concurrency: Int = 6,
        transform: suspend (I) -> V?,
    ): List<V> {
        if (list.isEmpty()) return emptyList()
        // The concurrency is clamped to 1..list.size; for example, 6 over 3 items starts 3
        // workers, and 0 still starts one.
        val effective = concurrency.coerceAtLeast(1).coerceAtMost(list.size)
        // Pre-sized output array so each worker writes its slot directly
        // without locking. Workers iterate disjoint input indices to
        // sidestep double-assignment.
        val results: Array<Any?> = arrayOfNulls(list.size)
        val cursor = AtomicInteger(0)
        coroutineScope {
            List(effective) {
                async {
                    while (true) {
                        // The atomic cursor gives each index to exactly one worker.
                        val idx = cursor.getAndIncrement()
                        if (idx >= list.size) break
                        results[idx] = transform(list[idx])
                    }
                }
            }.awaitAll()
        }
        // Null results are dropped, so the output can be shorter than the input and no longer line
        // up with it by index.
        @Suppress("UNCHECKED_CAST")
        return results.filterNotNull() as List<V>
    }
}
