package app.renlevo.desktop

import app.renlevo.android.api.NavidromeApi

internal suspend fun DesktopViewModel.loadTracksByIdAndNotify(id: String) {
    val api: NavidromeApi = this.api ?: return
    // Any fetch exception becomes an empty list, which is then ignored.
    val fetchedTracks = runCatching { api.fetchPlaylistWithTracks(id).second }.getOrDefault(emptyList())
    if (fetchedTracks.isNotEmpty()) {
        applyTracks(fetchedTracks)
    }
}
