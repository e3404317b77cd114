/*
 * Renders one track row in a song list. It works out the row's highlight, its selection mark and
 * its queue from the constructor values, then passes them on to SongRow.renderLibraryTrackRow.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Track

internal class SingleRowContent(
    private val selectedId: String?,
    private val track: Track,
    private val selection: SongListSelectionState<String>,
    private val queue: List<Track>,
    private val index: Int,
    private val onDone: () -> Unit,
    private val content: @Composable (String, Modifier) -> Unit,
    private val flag: Boolean,
    private val items: List<Track>,
) {
    @Composable
    fun renderContent() {
        // A null selectedId highlights no row at all.
        val isSelected = selectedId != null && track.id == selectedId
        val isMarked = selection.isSelected(track.id)
        // A queue of zero or one tracks is passed as null, so only queues of two or more reach the
        // row.
        val currentQueue = if (queue.size > 1) queue else null
        // Keyed on selection, track and items, so the handler is rebuilt only when one of these
        // changes.
        val onSelect = remember(selection, track, items) {
            TrackMenuClickHandler(selection, track, items)
        }
        SongRow.renderLibraryTrackRow(
            track,
            index,
            isSelected,
            onDone,
            content,
            flag,
            isSelected = isMarked,
            enabled = true,
            queueTracks = currentQueue,
            onSelectQueueTracks = onSelect,
        )
    }
}
