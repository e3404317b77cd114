/*
 * Passes each received SelectionMode to toggleTrackSelection along with the shared selection
 * state, this track and the full track list.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track

class TrackMenuHandler(
    private val selection: SongListSelectionState<String>,
    private val track: Track,
    private val tracks: List<Track>,
) : (SelectionMode) -> Unit {
    override fun invoke(mode: SelectionMode) {
        toggleTrackSelection(selection, mode, track, tracks)
    }
}
