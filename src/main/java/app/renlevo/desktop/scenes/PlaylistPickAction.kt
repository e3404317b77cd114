package app.renlevo.desktop.scenes

import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track

/** Applies a chosen [SelectionMode] to one track through its selection callback. */
class PlaylistPickAction(
    private val callback: SongListSelectionState<String>,
    private val track: Track,
    private val tracks: List<Track>,
) : (SelectionMode) -> Unit {
    /**
     * The same track and list are reused for every pick; only the mode varies between calls.
     */
    fun onPick(mode: SelectionMode) {
        toggleTrackSelection(callback, mode, track, tracks)
    }

    override fun invoke(mode: SelectionMode) {
        onPick(mode)
    }
}
