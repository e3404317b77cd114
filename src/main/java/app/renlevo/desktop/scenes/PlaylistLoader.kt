/*
 * Fetches a playlist's tracks through the view model and plays them. After the fetch returns,
 * runSuspend passes null to setSelectedId on every path. A null result goes to setDismissed with
 * true. Otherwise playTracks gets item's target, the tracks and a title from formatMixTitle, and
 * onPlaylistLoaded follows.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.DesktopViewModel
import app.renlevo.desktop.data.DesktopSettings

private class PlaylistLoader(
    private val viewModel: DesktopViewModel,
    private val playlist: Playlist,
    private val item: DesktopViewModel.PlaylistItem,
    private val selectedId: MutableState<String?>,
    private val dismissed: MutableState<Boolean>,
    private val settings: State<DesktopSettings>,
) {
    suspend fun runSuspend() {
        val tracks = viewModel.fetchPlaylistTracks(playlist.id)
        setSelectedId(selectedId, null)
        if (tracks == null) {
            setDismissed(dismissed, true)
        } else {
            viewModel.playTracks(item.target(), tracks, formatMixTitle(settings, playlist.name))
            viewModel.onPlaylistLoaded()
        }
    }
}
