/*
 * Caches decade lists per key for ttlMs and merges concurrent fetches of one key into a single
 * call. Under one mutex, the first caller for a missing or stale key registers a deferred and
 * fetches outside the lock, and later callers await it.
 */
package app.renlevo.android.model

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DecadeCache(private val ttlMs: Long = 15 * 60 * 1000L) {
    companion object {
        private val defaultInstance = DecadeCache()
        fun getInstance(): DecadeCache = defaultInstance
    }

    private class CachedDecades(val decades: List<AlbumDecades.Decade>, val fetchedAtMs: Long)

    private val mutex = Mutex()
    private val cache = HashMap<String, CachedDecades>()
    private val inFlight = HashMap<String, CompletableDeferred<List<AlbumDecades.Decade>>>()

    suspend fun getOrFetch(
        key: String,
        nowMs: Long = System.currentTimeMillis(),
        fetch: suspend () -> List<AlbumDecades.Decade>,
    ): List<AlbumDecades.Decade> {
        var isOwner = false
        val deferred = mutex.withLock {
            val existing = cache[key]
            // With the default 900000 ms, an entry stamped at 1000 is served until nowMs reaches
            // 901000.
            if (existing != null && nowMs - existing.fetchedAtMs < ttlMs) return@getOrFetch existing.decades
            val pending = inFlight[key]
            if (pending != null) return@withLock pending
            val created = CompletableDeferred<List<AlbumDecades.Decade>>()
            inFlight[key] = created
            isOwner = true
            created
        }
        // Waiters await outside the lock so the fetching caller can store its result.
        if (!isOwner) return deferred.await()
        try {
            val decades = fetch()
            // The entry is stamped with the call's starting nowMs, not the time the fetch
            // finished.
            mutex.withLock { cache[key] = CachedDecades(decades, nowMs) }
            deferred.complete(decades)
            return decades
        } catch (t: Throwable) {
            // Waiters get the same exception and nothing is cached, so a later call fetches again.
            deferred.completeExceptionally(t)
            throw t
        } finally {
            // The identity check leaves a deferred registered by another caller in place.
            mutex.withLock { if (inFlight[key] === deferred) inFlight.remove(key) }
        }
    }

    suspend fun invalidate(key: String?) = mutex.withLock {
        // Null clears every entry but leaves pending fetches, which still store their results.
        if (key == null) cache.clear() else cache.remove(key)
    }
}
