package app.renlevo.android.api.stats

import app.renlevo.android.api.librarydoctor.NavidromePlayCountRow
import app.renlevo.android.api.librarydoctor.LibraryResourceType
import app.renlevo.android.model.Album
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Fetches and holds the account-wide listening-stats snapshot the stats
 * screen renders.
 *
 * [refresh] starts the frequent-albums fetch in parallel with the two
 * most-played fetches and builds [stats] from the results. Each fetch that
 * fails (other than by cancellation) is treated as missing rather than
 * failing the whole refresh. [isOffline] short-circuits to an empty,
 * already-finished state without issuing any request.
 */
class StatsRepository(
    private val isOffline: () -> Boolean,
    private val getFrequentAlbums: suspend (Int) -> List<Album>,
    private val getMostPlayed: suspend (LibraryResourceType, Int) -> List<NavidromePlayCountRow>,
) {
    private val _stats = MutableStateFlow<ServerPlayStats?>(null)

    /**
     * The last refreshed snapshot; `null` until the first successful fetch
     * and after an offline refresh.
     */
    val stats: StateFlow<ServerPlayStats?> = _stats.asStateFlow()

    private val _loading = MutableStateFlow(false)

    /** Whether a fetch is currently in flight. */
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _finished = MutableStateFlow(false)

    /** Whether a refresh has ever completed, regardless of outcome. */
    val finished: StateFlow<Boolean> = _finished.asStateFlow()

    /**
     * Refresh the snapshot from the server. The frequent-albums call runs in
     * parallel with the most-played calls; a failed frequent-albums call
     * yields an empty list, a failed most-played call yields `null`.
     */
    suspend fun refresh() {
        if (isOffline()) {
            // Offline clears any earlier snapshot and never sets loading.
            _stats.value = null
            _finished.value = true
            return
        }
        _loading.value = true
        try {
            val payload =
                coroutineScope {
                    // Only this call runs concurrently; the songs and artists fetches below run
                    // one after the other in this coroutine.
                    val albumsDeferred = async { fetchOrNull { getFrequentAlbums(TOP_LIMIT) } ?: emptyList() }
                    val songs = fetchOrNull { getMostPlayed(LibraryResourceType.SONGS, TOP_LIMIT) }
                    val artists = fetchOrNull { getMostPlayed(LibraryResourceType.ARTISTS, TOP_LIMIT) }
                    ServerPlayStats.create(
                        albums = albumsDeferred.await(),
                        songs = songs,
                        artists = artists,
                    )
                }
            // Reached only when the scope completes; on cancellation the previous snapshot stays.
            _stats.value = payload
        } finally {
            // Runs on cancellation too, so finished becomes true even when no snapshot was stored.
            _loading.value = false
            _finished.value = true
        }
    }

    /** Runs [block], returning `null` if it throws an exception; cancellation is rethrown. */
    private suspend fun <T> fetchOrNull(block: suspend () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the refresh stops it instead of being recorded as a
            // missing list; coroutine cancellation uses this class.
            throw e
        } catch (e: Exception) {
            // Only Exception is swallowed; an Error still propagates and ends the refresh.
            null
        }

    companion object {
        /** Number of entries requested from each of the three server calls. */
        private const val TOP_LIMIT = 10
    }
}
