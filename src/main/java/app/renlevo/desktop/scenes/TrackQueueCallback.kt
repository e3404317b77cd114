/*
 * Adapts a per-track queue callback into a no-argument action bound to one track.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class TrackQueueCallback(
    private val callback: (Track) -> Unit,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        callback(track)
    }
}
