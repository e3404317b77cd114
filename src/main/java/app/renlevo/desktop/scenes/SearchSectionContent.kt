/*
 * Renders one lyric search hit as a track row: renderSection checks whether the hit's track is
 * selected, builds a click handler and passes both to SearchTrackRow. The handler forwards each
 * selection mode to TrackQueueBuilder.enqueue with the hit's track and allTracks, not the row's
 * tracks list.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track

internal class SearchSectionContent(
    private val hit: LyricSearchHit,
    private val index: Int,
    private val onOpen: () -> Unit,
    private val content: @Composable (String, Modifier) -> Unit,
    private val selection: SongListSelectionState<String>,
    private val tracks: List<Track>,
    private val allTracks: List<Track>,
) {
    @Composable
    fun renderSection() {
        val track = hit.track
        val isSelected = selection.isSelected(hit.track.id)
        // Keyed on selection, hit and allTracks, so recompositions reuse one handler until any of
        // the three changes.
        val onSelect = remember(selection, hit, allTracks) {
            SearchItemClickHandler(selection, hit, allTracks)
        }
        SearchTrackRow(track, index, onOpen, content, isSelected, tracks, onSelect)
    }

    private class SearchItemClickHandler(
        private val selection: SongListSelectionState<String>,
        private val hit: LyricSearchHit,
        private val allTracks: List<Track>,
    ) : (SelectionMode) -> Unit {
        override fun invoke(mode: SelectionMode) = onSelect(mode)
        fun onSelect(mode: SelectionMode) {
            TrackQueueBuilder.enqueue(
                selection,
                mode,
                hit.track,
                allTracks,
            )
        }
    }
}
