package app.renlevo.android.model

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive

/**
 * Shared, process-scoped loader for album track queues.
 *
 * Results are cached under a key built from the source's [AlbumDetailSource.currentAlbumId]
 * and the album id.
 *
 * The loader is throttled to a small number of concurrent loads via [acquirePermit].
 */
class AlbumTrackLoader {
    private class CachedResult(
        val result: LossyQuality,
    )

    private val cache = ConcurrentHashMap<String, CachedResult>()

    private val lock = Any()
    private var permits = DEFAULT_CONCURRENCY
    private val waiters = ArrayDeque<CompletableDeferred<Unit>>()

    suspend fun loadTracks(
        albumId: String,
        source: AlbumDetailSource,
    ): LossyQuality? {
        // Album ids that StreamingService recognises never get a queue from this loader.
        if (StreamingService.fromId(albumId) != null) return null
        // The key pairs the source's current album id with the requested id, so the same album is
        // cached separately for each current album.
        val cacheKey = "${source.currentAlbumId()}\n$albumId"
        cache[cacheKey]?.let { return it.result }

        acquirePermit()
        try {
            // Another caller may have filled the cache while we waited for the permit.
            cache[cacheKey]?.let { return it.result }
            // Cancellation while waiting for the permit stops here, before any load starts; the
            // finally block still returns the permit.
            coroutineContext.ensureActive()

            // Use the first load only when it returned the album's full track list.
            runSafely { source.loadAlbumWithTracks(albumId) }?.takeIf { album ->
                album.tracks.isNotEmpty() && album.tracks.size >= (album.album.songCount ?: 0)
            }?.let { return cacheTracks(it, cacheKey) }

            // Reached when the first load threw, had no tracks, or had fewer tracks than songCount
            // (a null songCount counts as 0).
            val refreshed = runSafely { source.refreshAlbumWithTracks(albumId) } ?: return null
            // While the source reports a current album, the refreshed queue is not cached.
            return if (source.hasCurrentAlbum()) {
                TrackQueue.create(refreshed.tracks, shuffled = true)
            } else {
                cacheTracks(refreshed, cacheKey)
            }
        } finally {
            releasePermit()
        }
    }

    /**
     * Cancellation is rethrown so it still propagates; any other exception becomes null.
     */
    private suspend fun <T> runSafely(block: suspend () -> T?): T? =
        try {
            block()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            null
        }

    private fun cacheTracks(
        album: AlbumWithTracks,
        cacheKey: String,
    ): LossyQuality {
        val queue = TrackQueue.create(album.tracks, shuffled = true)
        cache[cacheKey] = CachedResult(queue)
        return queue
    }

    private suspend fun acquirePermit() {
        val waiter = CompletableDeferred<Unit>()
        synchronized(lock) {
            if (permits > 0) {
                permits -= 1
                return
            }
            waiters.addLast(waiter)
        }
        try {
            waiter.await()
        } catch (cause: CancellationException) {
            // If the waiter is gone, releasePermit already handed it a permit, which must be
            // passed on or it is lost.
            val removed = synchronized(lock) { waiters.remove(waiter) }
            if (!removed) releasePermit()
            throw cause
        }
    }

    private fun releasePermit() {
        val waiter =
            synchronized(lock) {
                // A free permit goes straight to the most recently queued waiter, so the count
                // only rises when nobody waits.
                val next = waiters.removeLastOrNull()
                if (next == null) {
                    permits += 1
                    null
                } else {
                    next
                }
            }
        // Completed outside the lock so the resumed caller never runs while the lock is held.
        waiter?.complete(Unit)
    }

    companion object {
        private const val DEFAULT_CONCURRENCY = 4

        val instance: AlbumTrackLoader = AlbumTrackLoader()
    }
}
