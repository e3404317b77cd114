package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import app.renlevo.android.model.SongSort
import app.renlevo.android.model.Track
import app.renlevo.desktop.DesktopColors

/**
 * Builds row content for a song table cell.
 */
class SongRowContent(
    private val tracks: List<Track>,
    private val visibleTracks: List<Track>,
    private val onNearEnd: () -> Unit,
    private val state: SongsTableState,
    private val onClickTrack: (Track, Int) -> Unit,
    private val onAddToQueue: (Track) -> Unit,
    private val onSelectionChanged: (Track) -> Unit,
    private val onDownload: (Track, Int) -> Unit,
    private val onOpenAlbum: (Track) -> Unit,
    private val onOpenArtist: (Track) -> Unit,
    private val onShowMenu: (Track) -> Unit,
    private val onRemove: (Track) -> Unit,
    private val onRate: (Track) -> Unit,
    private val colors: DesktopColors,
    private val onActionClick: (LastActionDescriptor, Track, Int) -> Unit,
    private val sort: SongSort
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // Index addresses tracks, while the near-end check below uses visibleTracks; an index
        // outside tracks throws.
        val track = tracks[index]

        // Keyed on size, so the callback runs once when the last visible row appears and again
        // only after the list size changes, not on every recomposition.
        if (index == visibleTracks.lastIndex) {
            LaunchedEffect(visibleTracks.size) {
                onNearEnd()
            }
        }

        val selected = state.songPage.selectedIds.contains(track.id)
        // Plain array kept across recompositions of this row; writing to it triggers no
        // recomposition.
        val dragTargetState = remember { BooleanArray(3) }

        // The remembered value is a lambda, so buildRows runs each time rows is invoked; the keys
        // only decide when a new lambda is made.
        val rows = remember(visibleTracks, state, index, onClickTrack, onAddToQueue, onSelectionChanged, onDownload, onOpenAlbum, onOpenArtist, onShowMenu, onRemove, onRate) {
            {
                TrackRowsBuilder(
                    visibleTracks = visibleTracks,
                    state = state,
                    onClickTrack = onClickTrack,
                    onSelectionChanged = onSelectionChanged,
                    onAddToQueue = onAddToQueue,
                    onDownload = onDownload,
                    onOpenAlbum = onOpenAlbum,
                    onOpenArtist = onOpenArtist,
                    onShowMenu = onShowMenu,
                    onRemove = onRemove,
                    onRate = onRate,
                ).buildRows(index)
            }
        }

        CapsuleButton(
            rows = rows,
        ) {
            TrackRowContent(
                track = track,
                index = index,
                selected = selected,
                dragTargetState = dragTargetState,
                state = state,
                visibleTracks = visibleTracks,
                sort = sort,
                colors = colors,
                onActionClick = onActionClick,
                onClickTrack = onClickTrack,
            )
        }
    }
}
