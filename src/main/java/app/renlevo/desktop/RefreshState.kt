/*
 * Recomputes the track result for one count mode. It loads album tracks through AlbumTrackFetcher,
 * paging albums by release date, then publishes the result and stores it under the cache key.
 * Failures go to the controller's error flow, and the finally block resets the loading flag.
 */
package app.renlevo.desktop

import app.renlevo.android.api.AlbumTrackFetcher
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.CountMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class RefreshState(
    private val useCache: Boolean,
    private val controller: AppController,
    private val countMode: CountMode,
    private val cacheKey: String,
    private val clearResult: Boolean,
    private val api: SubsonicApi,
) {
    suspend fun refresh(scope: CoroutineScope) {
        try {
            // The fetcher takes an album's tracks from the second element of getAlbumWithSongs.
            val fetcher = AlbumTrackFetcher(albumTracks = { api.getAlbumWithSongs(it).second })
            val computed = fetcher.loadTracks(useCache) { offset, limit ->
                controller.fetchAlbumsSorted(api, AlbumSortType.BY_RELEASE_DATE, offset, limit)
            }
            // If the count mode changed during loading, the stale result is dropped and neither
            // the result nor the cache is touched. The finally block still runs.
            if (controller.currentCountMode() != countMode) return
            controller.resultFlow().value = computed
            controller.storeCache(cacheKey)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            controller.errorFlow().value = error.message ?: "Could not reach the server."
            if (clearResult) controller.resultFlow().value = null
        } finally {
            // Only the job that is still the active one clears the loading flag.
            if (controller.activeJob() == scope.coroutineContext[Job]) {
                controller.loadingFlow().value = false
            }
        }
    }
}
