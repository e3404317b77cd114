/*
 * Builds menu entries on demand: each invoke hands tracks and a lambda calling menuBuilder(track,
 * onDone) to trackMenuItems.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal class TrackListLoader(
    private val tracks: List<Track>,
    private val menuBuilder: (Track, () -> Unit) -> List<MenuEntry>,
    private val track: Track,
    private val onDone: () -> Unit,
) : () -> List<MenuEntry> {
    override fun invoke(): List<MenuEntry> = loadTracks()

    private fun loadTracks() = trackMenuItems(tracks) { menuBuilder(track, onDone) }
}
