package app.renlevo.android.api

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive

/**
 * De-duplicates concurrent (or, if [keep] is true, repeated) computations
 * sharing the same key.
 *
 * While a key is in flight, other callers await the producer instead of
 * starting a duplicate. When [keep] is true and [keepIf] accepts the
 * computed value, the finished entry stays in the map so later callers
 * reuse the result; otherwise it is removed.
 *
 * The owner deferred is compared by identity so a producer only removes
 * its own entry.
 */
class KeyedDeduplicator<K, V> constructor(
    private val keep: Boolean,
    private val keepIf: (V) -> Boolean = { true },
) {
    // `synchronized(lock)` guards the map; the deferred itself is safe to
    // await from anywhere.
    private val lock = Any()
    private val map = HashMap<K, CompletableDeferred<V>>()

    /**
     * Runs [block] for [key], or - if a producer for [key] is already in
     * flight - awaits that producer's result instead of starting a second
     * computation.
     *
     * If awaiting fails with a cancellation while this caller is still
     * active, the caller retries producer acquisition.
     */
    suspend fun computeOnce(key: K, block: suspend () -> V): V {
        while (true) {
            // Lookup and insertion share one lock, so exactly one caller per key becomes the
            // producer.
            val (deferred, mine) = synchronized(lock) {
                val existing = map[key]
                if (existing != null) existing to null
                else {
                    val fresh = CompletableDeferred<V>()
                    map[key] = fresh
                    fresh to fresh
                }
            }
            if (mine != null) {
                try {
                    val value = block()
                    synchronized(lock) {
                        // The entry leaves the map before completion. Callers arriving later then
                        // start a fresh computation instead of reusing a value that was not meant
                        // to be kept.
                        if ((!keep || !keepIf(value)) && map[key] === mine) map.remove(key)
                    }
                    mine.complete(value)
                    return value
                } catch (throwable: Throwable) {
                    // Failures are never cached. Current waiters receive the same throwable, and
                    // later callers start over.
                    synchronized(lock) { if (map[key] === mine) map.remove(key) }
                    mine.completeExceptionally(throwable)
                    // A cancelled producer completes its deferred with the cancellation. Waiters
                    // still active then loop and may become the new producer.
                    throw throwable
                }
            }
            try {
                // Waiters share the producer's value or exception. Only a cancellation is retried
                // by the loop.
                return deferred.await()
            } catch (cancellation: CancellationException) {
                // Rethrows if this caller itself was cancelled; otherwise the
                // producer failed with a cancellation and the loop retries.
                coroutineContext.ensureActive()
            }
        }
    }
}
