package app.renlevo.desktop

import app.renlevo.android.model.Playlist

/** Synthetic bridge that fetches the playlist's entries and passes them to the view model when there are any. */
class PlaylistTracksLambda2(
    private val owner: DesktopViewModel,
    private val playlist: Playlist,
) {
    suspend fun runSuspend(scope: kotlinx.coroutines.CoroutineScope) {
        val api = owner.apiOrNull() ?: return
        val entries = runCatching { api.fetchPlaylistWithTracks(playlist.id).second }.getOrElse { emptyList() }
        // A failed fetch counts as empty, so playPlaylistEntries never receives an empty list.
        if (entries.isNotEmpty()) owner.playPlaylistEntries(entries)
    }
}
