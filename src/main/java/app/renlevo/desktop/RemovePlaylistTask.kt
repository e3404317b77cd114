/*
 * Removes a playlist through the view model, identified only by its id.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Playlist

class RemovePlaylistTask(
    private val viewModel: DesktopViewModel,
    private val playlist: Playlist,
) {
    suspend fun runSuspend() = viewModel.removePlaylist(playlist.id)
}
