/*
 * Renders one search-result track row: renderRow checks whether the track id is selected, builds a
 * click handler and passes both with the row data to SearchTrackRow. The handler enqueues the
 * track with results.tracks through TrackQueueBuilder for the selection mode it receives.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track

internal class SearchTrackRow(
    private val track: Track,
    private val index: Int,
    private val onOpen: () -> Unit,
    private val content: @Composable (String, Modifier) -> Unit,
    private val selection: SongListSelectionState<String>,
    private val tracks: List<Track>,
    private val results: SearchResults,
) {
    @Composable
    fun renderRow() {
        val isSelected = selection.isSelected(track.id)
        // Rebuilt only when selection, track or results change; otherwise recompositions reuse the
        // same handler.
        val onSelect = remember(selection, track, results) {
            TrackActionHandler(selection, track, results)
        }
        SearchTrackRow(track, index, onOpen, content, isSelected, tracks, onSelect)
    }

    private class TrackActionHandler(
        private val selection: SongListSelectionState<String>,
        private val track: Track,
        private val results: SearchResults,
    ) : (SelectionMode) -> Unit {
        override fun invoke(mode: SelectionMode) = onSelect(mode)
        fun onSelect(mode: SelectionMode) {
            // results.tracks is read on each click.
            TrackQueueBuilder.enqueue(selection, mode, track, results.tracks)
        }
    }
}
