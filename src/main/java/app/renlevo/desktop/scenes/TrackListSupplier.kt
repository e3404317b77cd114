/*
 * When invoked, builds the menu entries for a lyric search hit by passing tracks to trackMenuItems
 * with a lambda that calls menuFor for the hit's track and onDone.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

private class TrackListSupplier(
    private val lyric: LyricSearchHit,
    private val menuFor: (Track, () -> Unit) -> List<MenuEntry>,
    private val tracks: List<Track>,
    private val onDone: () -> Unit
) : () -> List<MenuEntry> {

    override fun invoke(): List<MenuEntry> {
        return trackMenuItems(tracks) { menuFor(lyric.track, onDone) }
    }
}
