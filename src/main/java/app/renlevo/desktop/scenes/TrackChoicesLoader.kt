/*
 * Builds a track's context menu only when invoked. It passes the queued tracks, together with a
 * deferred supplier of per-track entries, to trackMenuItems.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

internal class TrackChoicesLoader(
    private val tracks: List<Track>,
    private val callback: (Track, () -> Unit) -> List<MenuEntry>,
    private val track: Track,
    private val onDone: () -> Unit,
) : () -> List<MenuEntry> {
    override fun invoke(): List<MenuEntry> =
        trackMenuItems(tracks, TrackChoicesSupplier(callback, track, onDone))
}
