package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

// Ignores the given track and invokes [action] with the captured track list and index.
class TrackIndexCallback(
    private val action: (List<Track>, Int) -> Unit,
    private val tracks: List<Track>,
    private val index: Int,
) : (Track) -> Unit {
    /**
     * The clicked track is ignored; only the list and index captured at construction reach action.
     */
    fun handleTrack(track: Track) = action(tracks, index)
    override fun invoke(track: Track) = handleTrack(track)
}
