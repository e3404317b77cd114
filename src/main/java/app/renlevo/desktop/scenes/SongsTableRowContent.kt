/*
 * Draws one song-table row and turns pointer input on it into selection and playback changes. A
 * press listener writes the Ctrl, Meta and Shift states into the shared keys array. A single tap
 * reads that array to compute the next selection through SelectionOps.nextState from the current
 * songPage. A double tap selects only this track, anchored at its index, and starts playback
 * through transformedHandler when one is given, otherwise through fallbackHandler.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.SelectionOps
import app.renlevo.android.model.SongColumn
import app.renlevo.android.model.SongSort
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.tapGestures

/**
 * keys is mutated in place, so the caller's array carries the modifier state from a press to the
 * tap callback that reads it.
 */
internal class TrackRowContent(
    private val selected: Boolean,
    private val colors: DesktopColors,
    private val index: Int,
    private val keys: BooleanArray,
    private val state: SongsState,
    private val tracks: List<Track>,
    private val track: Track,
    private val transformedHandler: ((List<Track>, Int, ((List<Track>) -> List<Track>)?) -> Unit)?,
    private val fallbackHandler: (List<Track>, Int) -> Unit,
    private val sortState: SongSort?,
) {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    fun content() {
        // Selection wins over striping. Unselected odd rows get a 3% tint of the primary text
        // color, so index 3 is tinted and index 4 stays transparent.
        val background = when {
            selected -> colors.accentSolid
            index % 2 == 1 -> colors.textPrimary.copy(alpha = 0.03f)
            else -> Color.Transparent
        }
        // Ctrl and Meta are folded into one flag and Shift is passed as the second, so either of
        // the first two modifiers gives the same result.
        val onSelect = {
            state.setSelection(SelectionOps.nextState(state.songPage, tracks, index, keys[0] || keys[1], keys[2]))
        }
        // The selection is set before playback starts, so the played track becomes the only
        // selected one, anchored at this index.
        val onPlay = {
            state.setSelection(SelectionOps.State(setOf(track.id), index))
            if (transformedHandler == null) {
                fallbackHandler(tracks, index)
            } else {
                // With an active sort, the handler gets a function that reorders a list by that
                // sort. With no sort, it gets null.
                transformedHandler(tracks, index, sortState?.let { sort -> { list: List<Track> -> SongSort.sorted(sort, list) } })
            }
        }
        val rowBg = Modifier
            .fillMaxWidth()
            .height(24.dp)
            .background(background)
            .onPointerEvent(PointerEventType.Press) { event ->
                val mod = event.keyboardModifiers
                // Runs on every press and overwrites all three slots, so a press without modifiers
                // clears flags left by an earlier press.
                keys[0] = mod.isCtrlPressed; keys[1] = mod.isMetaPressed; keys[2] = mod.isShiftPressed
            }
        Row(
            rowBg.tapGestures(onTap = onSelect, onDoubleTap = onPlay).padding(horizontal = Dimens.rowHorizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(Dimens.columnSpacing),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val rowColor = if (selected) colors.onAccent else colors.textPrimary
            val dimColor = if (selected) colors.onAccent else colors.textSecondary
            TableCell(track.title, rowColor, Modifier.weight(SongColumn.TITLE.columnWidth))
            // A missing artist or album shows as an empty cell.
            TableCell(track.artist ?: "", rowColor, Modifier.weight(SongColumn.ARTIST.columnWidth))
            TableCell(track.album ?: "", rowColor, Modifier.weight(SongColumn.ALBUM.columnWidth))
            // Monospace digits keep durations aligned from row to row.
            DurationText(formatDuration(track.duration), AppTypography.tableText.copy(fontFamily = FontFamily.Monospace), dimColor, minWidth = durationColumnWidth)
        }
    }
}
