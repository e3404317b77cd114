/*
 * Fetches an album's songs and passes them, with the player and the track-change callback, to
 * playAlbumTracks.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController
import app.renlevo.desktop.scenes.QueueMode

suspend fun fetchAndPlayAlbum(
    viewModel: DesktopViewModel,
    album: app.renlevo.android.model.Album,
    player: PlayerController,
    onTrackChange: (Int, QueueMode) -> Unit,
) {
    val api = viewModel.apiClient() ?: return
    // A failed fetch still reaches playAlbumTracks, with an empty list.
    val tracks = runCatching { api.getAlbumWithSongs(album.id).second }.getOrDefault(emptyList())
    playAlbumTracks(viewModel, player, onTrackChange, tracks)
}
