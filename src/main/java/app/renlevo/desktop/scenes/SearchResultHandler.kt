package app.renlevo.desktop.scenes

import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track

// Applies the given selection mode to the selection for the captured track and queue.
class SearchResultHandler(
    private val selection: SongListSelectionState<String>,
    private val track: Track,
    private val queue: List<Track>,
) : (SelectionMode) -> Unit {
    /**
     * Only the mode changes between calls. The track and queue stay the ones captured at
     * construction.
     */
    fun onResult(mode: SelectionMode) =
        toggleTrackSelection(selection, mode, track, queue)
    override fun invoke(mode: SelectionMode) = onResult(mode)
}
