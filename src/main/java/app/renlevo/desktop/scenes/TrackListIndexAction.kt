/*
 * No-argument action that passes the stored tracks and index to callback; a null callback does
 * nothing.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class TrackListIndexAction(
    private val callback: ((List<Track>, Int) -> Unit)?,
    private val tracks: List<Track>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        callback?.invoke(tracks, index)
    }
}
