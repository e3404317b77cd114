/*
 * Maps a Track to the SongPathSeed that the view model builds for it, for use wherever a
 * Track-to-seed function is expected.
 */
package app.renlevo.desktop

import app.renlevo.android.model.SongPathSeed
import app.renlevo.android.model.Track

internal class SongPathToHereSeed(
    private val viewModel: DesktopViewModel,
) : (Track) -> SongPathSeed {
    override fun invoke(track: Track): SongPathSeed = viewModel.songPathToHereSeed(track)

}
