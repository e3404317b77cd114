/*
 * Passes a stored playlist owner selection to the view model's owner-filter save when run.
 */
package app.renlevo.desktop

import app.renlevo.android.model.PlaylistOwnerSelection

class PlaylistOwnerSelectionSave(
    private val viewModel: DesktopViewModel,
    private val owner: PlaylistOwnerSelection,
) {
    suspend fun runSuspend() = viewModel.savePlaylistOwnerFilter(owner)
}
