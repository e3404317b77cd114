/*
 * Lets a Track be passed as a function value that asks the view model for a song path.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

internal class SongPathRequest(
    private val viewModel: DesktopViewModel,
) : (Track) -> Unit {
    private fun invokeRequest(track: Track) {
        viewModel.requestSongPath(track)
    }

    /**
     * Delegates through the private helper with the same Track.
     */
    override fun invoke(p1: Track) {
        invokeRequest(p1)
    }

}
