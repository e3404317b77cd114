/*
 * Loads an album's songs into the view model's track list, doing nothing when no API client is
 * available.
 */
package app.renlevo.desktop

suspend fun loadAlbumTracks(
    viewModel: DesktopViewModel,
    album: app.renlevo.android.model.Album,
) {
    val api = viewModel.apiClient() ?: return
    val tracks = runCatching { api.getAlbumWithSongs(album.id).second }.getOrDefault(emptyList())
    // A failed or empty fetch leaves the existing tracks in place.
    if (tracks.isNotEmpty()) viewModel.setTracks(tracks)
}
