/*
 * Fetches tracks for a playlist id and passes a non-empty result to applyTracks; a null api
 * returns immediately.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi

internal suspend fun DesktopViewModel.loadTracksByIdAndNotify(id: String) {
    val api: SubsonicApi = this.api ?: return
    val fetchedTracks = runCatching { api.fetchPlaylistWithTracks(id).second }.getOrDefault(emptyList())
    if (fetchedTracks.isNotEmpty()) {
        applyTracks(fetchedTracks)
    }
}
