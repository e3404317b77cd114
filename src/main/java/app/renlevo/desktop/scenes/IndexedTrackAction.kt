package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

// Invokes [action] with the captured index and track list.
class IndexedTrackAction(
    private val action: (Int, List<Track>) -> Unit,
    private val index: Int,
    private val tracks: List<Track>,
) : () -> Unit {
    /**
     * Index comes before the list, matching the (Int, List) order of action.
     */
    fun dispatch() = action(index, tracks)
    override fun invoke() = dispatch()
}
