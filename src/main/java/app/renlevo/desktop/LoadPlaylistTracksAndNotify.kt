/*
 * Fetches a playlist's tracks by id and passes them to applyTracks rather than
 * applyPlaylistTracks.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Playlist

internal suspend fun DesktopViewModel.loadPlaylistTracksAndNotify(playlist: Playlist) {
    val api = this.api ?: return
    // A failed fetch yields an empty list, so nothing is applied.
    val fetchedTracks = runCatching { api.fetchPlaylistWithTracks(playlist.id).second }.getOrDefault(emptyList())
    if (fetchedTracks.isNotEmpty()) {
        applyTracks(fetchedTracks)
    }
}
