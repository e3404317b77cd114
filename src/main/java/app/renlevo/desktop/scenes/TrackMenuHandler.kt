package app.renlevo.desktop.scenes

import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track

class TrackMenuHandler(
    private val selection: SelectionCallback<String>,
    private val track: Track,
    private val tracks: List<Track>,
) : (SelectionMode) -> Unit {
    /**
     * Each mode is applied with this track and the full list it belongs to.
     */
    override fun invoke(mode: SelectionMode) {
        TrackQueueBuilder.applySelection(selection, mode, track, tracks)
    }
}
