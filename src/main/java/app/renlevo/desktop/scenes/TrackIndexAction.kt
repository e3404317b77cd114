/*
 * Adapts a list-and-index callback to a per-track handler; each call passes the stored list and
 * index.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class TrackIndexAction(
    private val action: (List<Track>, Int) -> Unit,
    private val tracks: List<Track>,
    private val index: Int
) : (Track) -> Unit {
    fun onTrack(track: Track) {
        action(tracks, index)
    }

    override fun invoke(track: Track) {
        onTrack(track)
    }
}
