/*
 * Sends a playlist's new name, comment and public flag to the view model, which matches the
 * playlist only by its id.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Playlist

class UpdatePlaylistTask(
    private val viewModel: DesktopViewModel,
    private val playlist: Playlist,
    private val name: String,
    private val comment: String,
    private val isPublic: Boolean,
) {
    suspend fun runSuspend() = viewModel.updatePlaylist(playlist.id, name, comment, isPublic)
}
