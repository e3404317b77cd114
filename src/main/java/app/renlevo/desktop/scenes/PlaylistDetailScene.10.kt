package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.Dimens

/**
 * Each displayTracks entry pairs a visible track with its position in the unfiltered playlist. The
 * row index is its position in displayTracks.
 */
private fun LazyListScope.renderTrackItems(
    displayTracks:       List<IndexedValue<Track>>,
    tracks:              List<Track>,
    selectedTracks:      List<Track>,
    onTrackClick:        (List<Track>, Int) -> Unit,
    onPlayFrom:          ((List<Track>, Int) -> Unit)?,
    onOwnerClick:        ((String) -> Unit)?,
    favoriteIds:         FavoriteIds,
    playCounts:          Map<String, Int>,
    flaggedIds:          Set<String>,
    onRemove:            ((Int) -> Unit)?,
    canEdit:             Boolean,
    onPlayNext:          (Track) -> Unit,
    onAddToQueue:        (Track) -> Unit,
    onAddToPlaylist:     (Track) -> Unit,
    onGoToAlbum:         (Track) -> Unit,
    onShowInfo:          (Track) -> Unit,
    onDownload:          (Track) -> Unit,
    onCopyLink:          (Track) -> Unit,
    onRate:              (Track, Int) -> Unit,
    onShare:             (Track) -> Unit,
    onStartRadio:        (Track) -> Unit,
    onShowInFolder:      (Track) -> Unit,
    onEditTags:          (Track) -> Unit,
    onExport:            (Track) -> Unit,
    onDelete:            (Track) -> Unit,
    onRefreshMetadata:   (Track) -> Unit,
    onFindSimilar:       (Track) -> Unit,
    onResetPlayCount:    (Track) -> Unit,
    onReplaceAndPlayAlt: (Track) -> Unit,
    onOpenLyrics:        (Track) -> Unit,
    onDragStart:         (Int) -> Unit,
    selectionState:      SongListSelectionState,
    selected:            Set<Int>,
    isEditMode:          MutableState<Boolean>,
    draggedIndex:        MutableState<Int?>,
    dragScrollOffset:    MutableState<Float>,
    rowHeight:           MutableState<Int>,
) {
    // Keys join the display position with the track id, because a playlist can hold the same track
    // more than once and lazy lists reject duplicate keys. A key changes whenever a row's display
    // position moves.
    itemsIndexed(
        items = displayTracks,
        key = { idx, entry -> "$idx-${entry.value.id}" },
    ) { index, (originalIdx, track) ->
        TrackRow(
            track            = track,
            onClick          = { onTrackClick(tracks, index) },
            contextMenuItems = {
                selectionMenuOr(selectedTracks) {
                    // Play-from starts at this row in the tracks list, whichever track the menu
                    // passes in.
                    val onPlayFromTrack = onPlayFrom?.let { h -> { _: Track -> h(tracks, index) } }
                    val onArtistClick = onOwnerClick?.let { h ->
                        { t: Track ->
                            val artistId = t.artistId
                            // Tracks with no artistId ignore the artist click instead of calling
                            // the handler.
                            if (artistId != null) h(artistId)
                        }
                    }
                    // Favorite state takes both the id lookup and the track's own starred flag.
                    val isFavorite = favoriteIds.isFavorite(track.id, track.isStarred)
                    // Tracks missing from playCounts are shown as played zero times.
                    val playCount = playCounts[track.id] ?: 0
                    val flagged = track.id in flaggedIds
                    // Removing is only offered while the playlist can be edited.
                    val onRemoveTrack = onRemove?.takeIf { canEdit }?.let { h -> { h(originalIdx) } }
                    trackContextMenu(
                        track,
                        { onTrackClick(tracks, index) },
                        onPlayFromTrack,
                        onPlayNext,
                        onAddToQueue,
                        onAddToPlaylist,
                        onGoToAlbum,
                        onShowInfo,
                        onDownload,
                        onRemoveTrack,
                        onCopyLink,
                        onArtistClick,
                        onRate,
                        onShare,
                        flagged,
                        onStartRadio,
                        onShowInFolder,
                        onEditTags,
                        onExport,
                        onDelete          = onDelete,
                        onRefreshMetadata = onRefreshMetadata,
                        onFindSimilar     = onFindSimilar,
                        isFavorite        = isFavorite,
                        playCount         = playCount,
                        onResetPlayCount  = onResetPlayCount,
                    )
                }
            },
            onToggleSelected = { selectionState.applySelection(SelectionSets.toggle(selected, index)) },
            onSelectionMode  = { mode: SelectionMode ->
                selectionState.enterSelection(mode, index, tracks, isEditMode.value)
            },
            onOpenLyrics     = { t -> onOpenLyrics(t) },
            onReplaceAndPlay = { t -> onReplaceAndPlayAlt(t) },
            onDragStart      = { onDragStart(index) },
            modifier         = Modifier
                .onSizeChanged { sz ->
                    // The first row's height is kept as the row height.
                    if (index == 0) rowHeight.value = sz.height
                }
                .graphicsLayer {
                    // Only the row being dragged gets the vertical offset.
                    if (draggedIndex.value == index) translationY = dragScrollOffset.value
                },
        )
    }
}
