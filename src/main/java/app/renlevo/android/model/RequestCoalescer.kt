/*
 * Shares one lazily started async call among concurrent load calls whose selection set and
 * revision match, and reports each caller's result as a LoadOutcome. A lock guards generation and
 * inFlight, and each new flight or invalidate raises generation, so a finished call whose flight
 * is no longer the latest reports Superseded. A failed or cancelled flight is cleared, so the next
 * caller with the same key starts a fresh one.
 */
package app.renlevo.android.model

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Coalesces concurrent identical requests while guaranteeing that a failed or
 * cancelled leader cannot poison the next caller with the same key.
 */
internal class RequestCoalescer<T>(private val scope: CoroutineScope) {
    sealed interface LoadOutcome<out T> {
        data class Answered<T>(val value: T) : LoadOutcome<T>
        data class Failed(val error: Throwable) : LoadOutcome<Nothing>
        data object Superseded : LoadOutcome<Nothing>
    }

    private data class Key(
        val selection: Set<String>,
        val revision: Long,
    )

    private class InFlight<T>(
        val key: Key,
        val generation: Int,
        val deferred: Deferred<Result<T>>,
    )

    private val lock = Any()
    private var generation = 0
    @Volatile private var revision = 0L
    private var inFlight: InFlight<T>? = null

    suspend fun load(
        selection: Collection<String>,
        revision: Long,
        block: suspend () -> T,
    ): LoadOutcome<T> {
        // toSet makes order and duplicates irrelevant, so selections [a, b, a] and [b, a] with the
        // same revision share one flight.
        val requestKey = Key(selection.toSet(), revision)
        val flight = synchronized(lock) {
            inFlight?.takeIf { it.key == requestKey } ?: run {
                generation += 1
                InFlight(
                    key = requestKey,
                    generation = generation,
                    deferred = scope.async(start = CoroutineStart.LAZY) {
                        // Cancellation propagates; any other failure is kept in the result.
                        try {
                            Result.success(block())
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Throwable) {
                            Result.failure(cause)
                        }
                    },
                ).also { inFlight = it }
            }
        }

        // start does nothing on a deferred that is already running, so only the first caller of a
        // flight launches block.
        flight.deferred.start()
        val result = try {
            flight.deferred.await()
        } catch (cause: CancellationException) {
            // Only a cancelled flight is dropped; if just this caller was cancelled, the flight
            // stays shared for the other callers.
            if (flight.deferred.isCancelled) {
                synchronized(lock) {
                    if (inFlight?.generation == flight.generation) inFlight = null
                }
            }
            throw cause
        }
        synchronized(lock) {
            if (inFlight?.generation == flight.generation) inFlight = null
        }

        val error = result.exceptionOrNull()
        if (error != null) return LoadOutcome.Failed(error)
        val value = result.getOrThrow()
        synchronized(lock) {
            // Example: a flight made at generation 1 finishes after a new key or invalidate raised
            // generation to 2, so its value is reported as Superseded.
            if (flight.generation != generation) return LoadOutcome.Superseded
            if (requestKey.revision > this.revision) this.revision = requestKey.revision
        }
        return LoadOutcome.Answered(value)
    }

    fun invalidate() {
        synchronized(lock) {
            generation += 1
            inFlight = null
            revision = 0L
        }
    }
}
