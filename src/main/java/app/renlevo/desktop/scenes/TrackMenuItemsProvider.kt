/*
 * Builds menu entries on demand: each invoke calls trackMenuItems over tracks with a builder that
 * applies build to this track and callback.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class TrackMenuItemsProvider(
    private val tracks: List<Track>,
    private val build: (Track, () -> Unit) -> List<MenuEntry>,
    private val track: Track,
    private val callback: () -> Unit,
) : () -> List<MenuEntry> {
    override fun invoke(): List<MenuEntry> =
        trackMenuItems(tracks) { build(track, callback) }
}
