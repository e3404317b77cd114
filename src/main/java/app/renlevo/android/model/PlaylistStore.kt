package app.renlevo.android.model

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Application-scoped store for playlists.
 *
 * Invariants:
 * - Key change resets all playlist state (playlists emptied, loaded flag cleared, pending cleared).
 * - When a refresh has been requested, the loaded flag is cleared first.
 * - In-flight fetch dedup via pending deferred.
 * - Drop the pending deferred on source change so a fetch for the new key starts immediately.
 */
internal class PlaylistStore {
    private val playlistsState =
        MutableStateFlow<Map<AppCache.Key, AppCache.Artwork>>(emptyMap())
    val playlistsFlow: StateFlow<Map<AppCache.Key, AppCache.Artwork>> =
        playlistsState.asStateFlow()

    /**
     * Guards currentKey, hasKey, loaded and pendingDeferred; it is never held while fetch runs.
     */
    private val lock = Mutex()
    private var currentKey: String? = null
    private var hasKey = false
    private var loaded = false
    /**
     * Atomic so requestRefresh can set it without the mutex; it is consumed under the lock.
     */
    private val refreshRequested = AtomicBoolean(false)
    private var pendingDeferred: CompletableDeferred<List<Playlist>?>? = null

    /** Request a refresh; the next [refreshPlaylists] call will drop the loaded flag. */
    fun requestRefresh() {
        refreshRequested.set(true)
    }

    /**
     * Refresh playlists for [key], fetching via [fetch] if not already loaded (or if [forceRefresh]).
     *
     * On source change (key differs from [currentKey]): empties playlists, clears loaded flag,
     * drops any pending deferred, and updates currentKey.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun refreshPlaylists(
        key: String,
        forceRefresh: Boolean,
        fetch: suspend () -> List<Playlist>?,
    ) {
        // Set only when this caller created the deferred and therefore runs the fetch
        var createdDeferred: CompletableDeferred<List<Playlist>?>? = null
        val result = lock.withLock {
            // Key change: reset everything
            if (!hasKey || key != currentKey) {
                hasKey = true
                currentKey = key
                playlistsState.value = emptyMap()
                loaded = false
                pendingDeferred = null
            }

            // Drop loaded flag if a refresh was requested
            if (refreshRequested.getAndSet(false)) {
                loaded = false
            }

            if (loaded && !forceRefresh) {
                // A null block result makes the elvis below return without fetching or waiting.
                return@withLock null
            }

            val pending = pendingDeferred
            // forceRefresh always starts a new fetch and replaces pendingDeferred, so the older
            // leader's identity checks fail and it leaves the newer deferred in place.
            if (pending != null && !forceRefresh) {
                pending
            } else {
                val deferred = CompletableDeferred<List<Playlist>?>()
                createdDeferred = deferred
                pendingDeferred = deferred
                deferred
            }
        } ?: return // already loaded

        val isLeader = createdDeferred != null
        if (isLeader) {
            // This caller owns the fetch — run it outside the lock
            val fetched = try {
                fetch()
            } catch (e: CancellationException) {
                // Complete with null to unblock any local callers, then rethrow for structured
                // concurrency. Only clear pendingDeferred if it still points to OUR deferred —
                // a newer leader may have already registered its own.
                result.complete(null)
                lock.withLock {
                    if (pendingDeferred === result) pendingDeferred = null
                }
                throw e
            } catch (_: Exception) {
                null
            }
            // Completed before relocking, so followers wake even while this caller waits for the
            // mutex.
            result.complete(fetched)
            // A return inside withLock exits refreshPlaylists, since withLock is inline.
            lock.withLock {
                // Only clear and apply if we're still the leader (a newer fetch might have started)
                if (pendingDeferred !== result) return
                pendingDeferred = null

                // Discard stale results from a source that changed during the fetch
                if (key != currentKey) return

                if (fetched != null) {
                    playlistsState.value = AppCache.indexPlaylists(fetched)
                    loaded = true
                }
                // On failure: leave loaded=false so retry works
            }
        } else {
            // Follower: wait for the leader to complete
            val fetched = result.await()
            // Each follower writes the same indexed map again, so repeated application is
            // harmless; a null from a failed or cancelled leader leaves loaded false.
            lock.withLock {
                // Discard stale results from a source that changed during the await
                if (key != currentKey) return
                if (fetched != null) {
                    playlistsState.value = AppCache.indexPlaylists(fetched)
                    loaded = true
                }
            }
        }
    }

    companion object {
        /**
         * Dedup and key tracking span only callers of the same store instance.
         */
        val instance = PlaylistStore()
    }
}
