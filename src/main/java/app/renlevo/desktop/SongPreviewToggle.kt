/*
 * A function value that asks the view model to toggle the song preview for the given Track.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

internal class SongPreviewToggle(
    private val viewModel: DesktopViewModel,
) : (Track) -> Unit {
    override fun invoke(track: Track) {
        viewModel.toggleSongPreview(track)
    }

}
