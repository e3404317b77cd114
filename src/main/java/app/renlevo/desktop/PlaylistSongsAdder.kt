/*
 * Adds the captured song ids to one playlist through the view-model.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Playlist
import kotlinx.coroutines.CoroutineScope

/**
 * Add tracks to the given playlist.
 */
class PlaylistSongsAdder(private val viewModel: DesktopViewModel, private val songIds: List<String>, private val playlist: Playlist) {
    suspend fun runInScope(scope: CoroutineScope) {
        // Only the playlist's id reaches the view-model, not the whole playlist.
        viewModel.addSongsToPlaylist(playlist.id, songIds)
    }
}
