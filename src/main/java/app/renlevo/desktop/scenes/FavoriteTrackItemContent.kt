/*
 * Works out one favorite track row's flags and callbacks, then hands them all to
 * renderTrackRowWithFlags. Favorite status is asked of favoriteIds with the track id and its own
 * starred flag. A track with no download entry counts as zero. Tapping the row reports this index
 * against the sorted list, and the range-selection helper gets the sorted list too.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Track

@Composable
internal fun FavoriteTrackItemContent(
    track: Track,
    index: Int,
    selectedId: String?,
    selectedIds: Set<String>,
    selection: SongListSelectionState<String>,
    downloadCounts: Map<String, Int>,
    favoriteIds: FavoriteIds,
    onTrackPlay: ((Track) -> Unit)?,
    onTrackInfo: ((Track) -> Unit)?,
    onArtistClick: ((String) -> Unit)?,
    onIndexedAction: (Int, List<Track>) -> Unit,
    tracks: List<Track>,
    sorted: List<Track>,
    showArtwork: Boolean,
    renderRow: @Composable (String?, Modifier) -> Unit,
) {
    // A null selectedId never marks a row as current.
    val isCurrent = selectedId != null && track.id == selectedId
    val isFav = favoriteIds.isFavorite(track.id, track.isStarred)
    // With no play callback, open stays null, so the row gets no play action at all rather than an
    // empty one.
    val open = onTrackPlay?.let { { it(track) } }
    val isRowSelected = selection.isSelected(track.id)
    // Only pass the list along when there is more than one track to drag.
    val tracksForOpen = tracks.takeIf { it.size > 1 }
    renderTrackRowWithFlags(
        track = track,
        index = index,
        isCurrent = isCurrent,
        onTap = { onIndexedAction(index, sorted) },
        renderRow = renderRow,
        showArtwork = showArtwork,
        isFavorite = isFav,
        onPlay = open,
        isSelected = isRowSelected,
        downloadCount = downloadCounts[track.id] ?: 0,
        isListChecked = track.id in selectedIds,
        onInfo = onTrackInfo?.let { { it(track) } },
        onArtistTap = onArtistClick?.let { callback -> { id: String -> callback(id) } },
        onArtistClick = onArtistClick,
        selectionListForDrag = tracksForOpen,
        multiSelectRange = SearchResultHandler(selection, track, sorted),
    )
}
