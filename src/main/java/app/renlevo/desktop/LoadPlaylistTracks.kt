/*
 * Loads a playlist's tracks by its id and hands them to applyPlaylistTracks.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Playlist

internal suspend fun DesktopViewModel.loadPlaylistTracks(playlist: Playlist) {
    val api = this.api ?: return
    // Any exception becomes an empty list, which the check below skips.
    val fetchedTracks = runCatching { api.fetchPlaylistWithTracks(playlist.id).second }.getOrDefault(emptyList())
    if (fetchedTracks.isNotEmpty()) {
        applyPlaylistTracks(fetchedTracks)
    }
}
