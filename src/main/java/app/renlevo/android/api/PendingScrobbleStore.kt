package app.renlevo.android.api

/**
 * Storage seam for pending scrobbles.
 */
interface PendingScrobbleStore {
    /**
     * Both calls suspend, so they must run inside a coroutine.
     */
    suspend fun loadPendingScrobbles(): List<PendingScrobble>
    suspend fun savePendingScrobbles(pending: List<PendingScrobble>)
}
