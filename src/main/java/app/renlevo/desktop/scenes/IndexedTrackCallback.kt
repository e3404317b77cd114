package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

// Invokes [action] with the captured index and track list.
class IndexedTrackCallback(
    private val action: (Int, List<Track>) -> Unit,
    private val index: Int,
    private val tracks: List<Track>,
) : () -> Unit {
    /**
     * Passes index first and list second, the reverse of TrackIndexCallback's order.
     */
    fun dispatch() = action(index, tracks)
    override fun invoke() = dispatch()
}
