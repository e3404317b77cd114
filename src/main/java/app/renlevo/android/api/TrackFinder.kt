/*
 * Fetches tracks for a list of ids with a caller-supplied lookup and, when that pass returns
 * nothing but hit a retryable error, runs the whole list again through findAll with the second
 * lookup.
 */
package app.renlevo.android.api

import app.renlevo.android.model.Track
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

object TrackFinder {

    suspend fun findFirstValid(
        ids: List<String>,
        fetchById: suspend (id: String) -> Track?,
        probeHydrated: suspend (id: String) -> Track?
    ): List<Track> {
        if (ids.isEmpty()) return emptyList()

        // Written from inside the mapping lambda, so an atomic flag keeps the write safe if calls
        // overlap.
        val anyMissing = AtomicBoolean(false)
        val results = ConcurrentMapper.mapConcurrently(ids) { id ->
            try {
                fetchById(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (RetryPolicy.isRetryable(e)) anyMissing.set(true)
                null
            }
        }
        // Throws if this coroutine was cancelled during mapping, so a cancelled caller never
        // starts the fallback.
        currentCoroutineContext().ensureActive()

        // Nothing found and a retryable error occurred: try again with the fallback lookup
        if (results.isNotEmpty() || !anyMissing.get()) return results
        return findAll(ids, probeHydrated)
    }

    suspend fun findAll(ids: List<String>, fetchById: suspend (id: String) -> Track?): List<Track> =
        ConcurrentMapper.mapConcurrently(ids) { id -> fetchById(id) }
}
