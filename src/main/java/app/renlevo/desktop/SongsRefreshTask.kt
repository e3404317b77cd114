/*
 * Reloads the songs and puts them on the shuffle page if one is already showing.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.ShufflePage
import kotlinx.coroutines.CoroutineScope

internal class SongsRefreshTask(
    private val forceReload: Boolean,
    private val api: SubsonicApi?,
    private val viewModel: DesktopViewModel,
) {
    suspend fun runLoad(scope: CoroutineScope) {
        try {
            // A forced reload or a missing API loads all songs; otherwise the load goes through
            // the API.
            val tracks = if (forceReload || api == null) viewModel.prepareSongs(viewModel.loadAllSongs()) else viewModel.loadSongs(api)
            // An empty result leaves the current page as it is.
            if (tracks.isNotEmpty() && viewModel.shufflePage().value != null) {
                viewModel.shufflePage().value = ShufflePage(tracks)
            }
        } finally {
            // Runs even if loading throws, so the loading flag never stays true.
            viewModel.songsLoading().value = false
        }
    }
}
