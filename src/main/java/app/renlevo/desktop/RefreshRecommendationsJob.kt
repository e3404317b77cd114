/*
 * Saves the view model's mix seed tracks to a mix playlist through MixPlaylistFinder over the
 * adapted Subsonic API. Only if the save returns true does it reload playlists into the same mix
 * seed state.
 */
package app.renlevo.desktop

import app.renlevo.android.api.MixPlaylistFinder
import app.renlevo.android.api.PlaylistAdapters
import app.renlevo.android.api.SubsonicApi
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

internal class RefreshRecommendationsJob(
    private val api: SubsonicApi,
    private val viewModel: DesktopViewModel,
    private val seed: String,
) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
        val tracks = viewModel.mixSeedsState().value
        // The current epoch millis written in base 36 gives a new salt on each run.
        val salt = System.currentTimeMillis().toString(36)
        val date = LocalDate.now().toString()
        // Null when no server config is set.
        val user = viewModel.serverConfigState().value?.username
        val ok = MixPlaylistFinder.saveToMixPlaylist(PlaylistAdapters.adapt(api), tracks, seed, salt, date, user)
        if (!ok) return
        // A failed fetch is swallowed and leaves the previous mix seed state in place.
        runCatching {
            viewModel.mixSeedsState().value = api.fetchPlaylists()
        }
    }
}
