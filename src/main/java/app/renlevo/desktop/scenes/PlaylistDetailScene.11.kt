package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track
import app.renlevo.desktop.rockboxDragSource

class PlaylistDetailScene {

    /**
     * Draws one track row of the playlist: the selection check in selection mode, the drag source,
     * the reorder gestures and the size tracking used while a row is dragged.
     */
    @Composable
    private fun renderTrackItem(
        list: List<IndexedValue<Track>>,
        rowIndex: Int,
        selection: SongListSelectionState<Int>,
        selectedIndices: Set<Int>,
        playingTrackId: String?,
        track: Track,
        playCounts: Map<String, Int>,
        onTracksIndex: (List<Track>, Int) -> Unit,
        tracks: List<Track>,
        trackIndex: Int,
        favoriteIds: FavoriteIds,
        onTrackClick: ((Track) -> Unit)?,
        selectedTrackIds: Set<String>,
        onTrackAltClick: ((Track) -> Unit)?,
        onIndexClick: ((Int) -> Unit)?,
        playlistTracks: List<Track>,
        onReorder: ((List<Track>, Int) -> Unit)?,
        visibleTracks: List<Track>,
        renderCover: (Map<String, Track>, String?, Track, Int) -> Unit,
        onRowAction: (() -> Unit) -> Unit,
        refreshing: MutableState<Boolean>,
        canReorder: Boolean,
        expandedState: MutableState<Boolean>,
        indexValue: Int,
        highlightIndex: MutableState<Int?>,
        offsetState: MutableState<Float>,
        sizeState: MutableState<IntSize>,
        dragLocked: Boolean,
        orderedTracks: List<Track>
    ) {
        // Selection is keyed by the track's original index, not by its position in the shown list.
        val index = list[rowIndex].index
        val toggleClick = remember(selection, selectedIndices, index) {
            { toggleSelection(selection, selectedIndices, index) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (getRefreshingFlag(refreshing)) {
                SongListComponents.SelectionCheck(selectedIndices.contains(index))
            }
            val contains = selectedIndices.contains(index)
            val isPlaying = playingTrackId != null && track.id == playingTrackId
            // Tracks that are missing from playCounts show a count of 0.
            val playCount = playCounts[track.id] ?: 0
            // While the flag is set, a row click toggles selection instead of calling
            // onTracksIndex.
            val onRowClick = if (getRefreshingFlag(refreshing)) {
                toggleClick
            } else {
                remember(onTracksIndex, tracks, trackIndex) {
                    { invokeListIndexCallback(onTracksIndex, tracks, trackIndex) }
                }
            }
            val isFavorite = favoriteIds.isFavorite(track.id, track.isStarred)
            val onTrackClickAction: (() -> Unit)? =
                if (onTrackClick == null) {
                    null
                } else {
                    remember(onTrackClick, track) {
                        { invokeTrackCallback(onTrackClick, track) }
                    }
                }
            val isSelectedInSet = selectedTrackIds.contains(track.id)
            val onTrackAltAction: (() -> Unit)? =
                if (onTrackAltClick == null) {
                    null
                } else {
                    remember(onTrackAltClick, track) {
                        { invokeTrackAltCallback(onTrackAltClick, track) }
                    }
                }
            // The index action is offered only when reordering is allowed and expandedState is
            // true.
            val gatedIndex = if (onIndexClick != null && canReorder && getExpandedState(expandedState)) onIndexClick else null
            val indexAction: (() -> Unit)? = if (gatedIndex == null) {
                null
            } else {
                remember(gatedIndex, indexValue) {
                    { invokeIndexCallback(gatedIndex, indexValue) }
                }
            }
            // Row numbers are 1-based, so rowIndex 0 is shown as 1.
            val rowNumber = rowIndex + 1
            val highlight = getCountValue(highlightIndex)
            val zModifier = Modifier
                .zIndex(if (highlight != null && highlight == rowIndex) 1f else 0f)
            // The states are read inside the layer block, so changes to the drag offset only
            // redraw this layer. The lambda itself is rebuilt only when rowIndex changes.
            val translation = remember(rowIndex) {
                { scope: GraphicsLayerScope ->
                    applyItemTranslation(rowIndex, highlightIndex, offsetState, scope)
                }
            }
            // Records this row's measured size in sizeState. The reorder handler uses that size
            // while a row is being dragged.
            val sizeTracker = remember(rowIndex) {
                { size: IntSize ->
                    recordContainerSize(rowIndex, sizeState, size)
                }
            }
            val measured = zModifier
                .graphicsLayer(translation)
                .onSizeChanged(sizeTracker)
            // The drag carries every playlist track id only when there is more than one track.
            // Otherwise it carries just this track's id.
            val dragModifier = measured.rockboxDragSource(
                tag = "nb.track:",
                id = track.id,
                title = track.title,
                subtitle = track.artist,
                coverArtId = track.coverArtId,
                multiselectIds = if (playlistTracks.size > 1) playlistTracks.map { it.id } else null
            )
            // Reorder gestures only exist when a callback is given, canReorder is true and
            // dragLocked is false.
            val reorder = if (onReorder != null && canReorder && !dragLocked) onReorder else null
            val dragGestures = if (reorder == null) {
                null
            } else {
                // The handler is rebuilt when rowIndex, orderedTracks or the callback change, so a
                // drag never works on an outdated track order.
                val handler = remember(rowIndex, orderedTracks, reorder) {
                    DragReorderHandler(rowIndex, highlightIndex, offsetState, orderedTracks, reorder, sizeState)
                }
                // The gesture input restarts when the track count changes, as well as when the row
                // or the handler changes.
                Modifier.pointerInput(rowIndex, orderedTracks.size, handler)
            }
            TrackRow(
                track = track,
                isPlaying = isPlaying,
                playCount = playCount,
                onRowClick = onRowClick,
                indexAction = indexAction,
                contains = contains,
                toggleClick = toggleClick,
                onSelect = remember(selection, index, visibleTracks) {
        { mode: SelectionMode ->
                    dispatchItemClick(selection, index, visibleTracks, refreshing, mode)
                } },
                renderCover = renderCover,
                dragModifier = dragModifier,
                dragGestures = dragGestures,
                onRowAction = onRowAction,
                isFavorite = isFavorite,
                onTrackClickAction = onTrackClickAction,
                isSelectedInSet = isSelectedInSet,
                onTrackAltAction = onTrackAltAction,
                rowNumber = rowNumber
            )
        }
    }
}
