/*
 * Binds a coroutine scope, the app state and a shared state to playPlaylistFromTile, so it can act
 * as a (Playlist) -> Unit callback. The shared state holds an optional resume point, a track list
 * and an optional pair of strings.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.ResumePoint
import kotlinx.coroutines.CoroutineScope

internal class PlaylistTileAdapter(
    private val scope: CoroutineScope,
    private val appController: AppState,
    private val state: MutableState<Triple<ResumePoint?, List<Track>, Pair<String, String>?>>,
) : (Playlist) -> Unit {
    fun playPlaylist(playlist: Playlist) {
        playPlaylistFromTile(scope, appController, state, playlist)
    }

    override fun invoke(playlist: Playlist) {
        playPlaylist(playlist)
    }
}
