/*
 * Loads tracks for a raw playlist id, skipping applyPlaylistTracks when api is null, the fetch
 * throws or nothing returns.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi

internal suspend fun DesktopViewModel.loadTracksById(id: String) {
    val api: SubsonicApi = this.api ?: return
    val fetchedTracks = runCatching { api.fetchPlaylistWithTracks(id).second }.getOrDefault(emptyList())
    if (fetchedTracks.isNotEmpty()) {
        applyPlaylistTracks(fetchedTracks)
    }
}
