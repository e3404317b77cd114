/*
 * Adapts toggleTrackSelection to a one-argument callback. The caller supplies the selection mode,
 * while the selection state, track and list stay fixed.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track

internal class TrackMenuClickHandler(
    private val selection: SongListSelectionState<String>,
    private val track: Track,
    private val items: List<Track>,
) : (SelectionMode) -> Unit {
    override fun invoke(mode: SelectionMode) = toggleTrackSelection(selection, mode, track, items)
}
