/*
 * Composes one grid cell for the track at index i: it builds a click callback, a queue and the row
 * content. When a menu handler is present, the content goes inside a capsule button; otherwise it
 * is drawn bare. All inputs are fixed at construction, and renderItem runs once per item.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Track

internal class TrackGridItemFirst(
    private val tracks: List<Track>,
    private val dispatch: (List<Track>, Int) -> Unit,
    private val rows: List<Track>,
    private val selection: SelectionCallback,
    private val onMenu: ((TrackMenuScope.(Int) -> Unit)?)?,
    private val rowContent: (@Composable app.renlevo.android.ui.TrackRowScope.(Modifier) -> Unit)?,
    private val mixResolver: MixResolver,
    private val onPlay: ((Int) -> Unit)?,
) {
    @Composable
    internal fun renderItem(scope: LazyGridItemScope, i: Int) {
        // Throws if i lies outside tracks.
        val track = tracks[i]
        // Keyed on dispatch, rows and i, so the same callback object is reused across
        // recompositions until one of those changes.
        val onClick: () -> Unit = remember(dispatch, rows, i) { TrackRowClickCallback(dispatch, rows, i) }
        // Not remembered, so the queue is rebuilt on every composition.
        val queue = TrackQueueBuilder.buildQueue(selection, track, rows)
        val content: @Composable () -> Unit = TrackGridRowContent(track, i, onClick, rowContent, mixResolver, onPlay, selection, queue, rows)
        if (onMenu != null) {
            ActionableContainer.CapsuleButton(
                onClick = remember(queue, onMenu, track, onClick) { TrackMenuLauncher(queue, onMenu, track, onClick) },
                content = { ContentSlotWrapper(content) },
            )
        } else {
            // Only reached when onMenu is null.
            content()
        }
    }
}
