/*
 * Writes the chosen playlist sort's name into the settings, changing only the playlistsSort field.
 */
package app.renlevo.desktop

import app.renlevo.android.model.PlaylistSort

class PlaylistsSortWriter(
    private val viewModel: DesktopViewModel,
    private val sort: PlaylistSort,
) {
    suspend fun runSuspend() = viewModel.settingsStore.update { it.copy(playlistsSort = sort.name) }
}
