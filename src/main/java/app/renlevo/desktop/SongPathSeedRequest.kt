/*
 * Forwards a SongPathSeed to the view model's requestSongPathSeed as a one-argument function.
 */
package app.renlevo.desktop

import app.renlevo.android.model.SongPathSeed

internal class SongPathSeedRequest(
    private val viewModel: DesktopViewModel,
) : (SongPathSeed) -> Unit {
    override fun invoke(p1: SongPathSeed) {
        viewModel.requestSongPathSeed(p1)
    }

}
