/*
 * Pins or unpins a playlist by flipping whether its id is in the stored pinned ids.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Playlist

internal suspend fun DesktopViewModel.togglePlaylistSelection(playlist: Playlist) {
    // Calling twice restores the original set: an absent id is added, then removed.
    settingsStore.update { s ->
        val selected = if (s.pinnedPlaylistIds.contains(playlist.id)) s.pinnedPlaylistIds - playlist.id else s.pinnedPlaylistIds + playlist.id
        s.copy(pinnedPlaylistIds = selected)
    }
}
