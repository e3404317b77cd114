package app.renlevo.android.api

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Source-server track ids per cache scope and artist, memoized for the
 * process. The ids keep the order the server returned them in. Failed
 * searches return `null` and are not cached. The mutex only guards the
 * cache, not the search itself.
 */
object TrackIdLookup {
    private val idMutex = Mutex()
    private val ids = HashMap<String, List<String>>()

    suspend fun lookupTrackIds(
        artist: String,
        searcher: TrackIdResolver.TrackSearcher,
        cacheScope: String,
    ): List<String>? {
        // Scope and lower-cased artist, joined by a unit separator
        val key = "$cacheScope\u001f${artist.lowercase()}"
        // The lock is released before searching, so concurrent misses on one key may each search,
        // and the last write wins.
        idMutex.withLock { ids[key] }?.let { return it }
        val result = try {
            searcher.searchTracks(query = artist, limit = 50).map { it.id }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return null
        }
        idMutex.withLock { ids[key] = result }
        return result
    }
}
