/*
 * Composes one grid cell for a track in an artist-style list, where selection, row content and
 * playback are keyed by String. When a menu factory exists, the content sits in a capsule button.
 * That button receives menu entries rather than a click handler. Each renderItem call reads
 * tracks[i], so i must be a valid index.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Track

internal class TrackGridItemThird(
    private val tracks: List<Track>,
    private val dispatch: (List<Track>, Int) -> Unit,
    private val rows: List<Track>,
    private val selection: SongListSelectionState<String>,
    private val onMenu: ((Track, () -> Unit) -> List<MenuEntry>)?,
    private val rowContent: @Composable (String, Modifier) -> Unit,
    private val mixResolver: MixResolver,
    private val onPlay: ((String) -> Unit)?,
) {
    @Composable
    internal fun renderItem(scope: LazyGridItemScope, i: Int) {
        val track = tracks[i]
        // Kept across recompositions until dispatch, rows or i changes.
        val onClick: () -> Unit = remember(dispatch, rows, i) { TrackListIndexCallback(dispatch, rows, i) }
        // Not cached, so it is recalculated whenever this cell recomposes.
        val queue = TrackQueueBuilder.buildQueue(selection, track, rows)
        // The row content is created and rendered inside the lambda, so it is only built when the
        // lambda runs.
        val content: @Composable () -> Unit = { ArtistTrackRowContent(track, i, onClick, rowContent, mixResolver, onPlay, selection, queue, rows).render() }
        if (onMenu != null) {
            ActionableContainer.CapsuleButton(
                menuEntries = remember(queue, onMenu, track, onClick) { TrackListProvider(queue, onMenu, track, onClick) },
                content = { ComposableSlot(content).render() },
            )
        } else {
            // Without onMenu, no capsule button is drawn.
            content()
        }
    }
}
