/*
 * Renders one row of a lazy track list, and asks for the next page when the last loaded track is
 * composed. Each row builds a queue from the shared selection, bundles the many optional callbacks
 * into one remembered handler object, and passes it as the click action of a capsule around the
 * row. Selection, favorites, play counts and the current track id are read by every row. These
 * values decide the row's state: now-playing, starred, checked and play count.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import app.renlevo.android.model.Track

/** Item content for the track list: loads more at the end and shows each track in a capsule row. */
private class TrackListItems(
    private val listItems: List<Track>,
    private val tracks: List<Track>,
    private val loadedAll: Boolean,
    private val onReachEnd: () -> Unit,
    private val selection: SelectionState<String>,
    private val onRate: ((Track, Int) -> Unit)?,
    private val selectedIds: Set<String>,
    private val favorites: app.renlevo.android.model.FavoriteIds,
    private val onPlayNext: ((Track) -> Unit)?,
    private val onAddToPlaylist: ((Track) -> Unit)?,
    private val playCounts: Map<String, Int>,
    private val onReorder: ((List<Track>, Int, Boolean, (List<Track>) -> List<Track>) -> Unit)?,
    private val reorderable: Boolean,
    private val onMoveUp: ((Track) -> Unit)?,
    private val onMoveDown: ((Track) -> Unit)?,
    private val onRemove: ((Track) -> Unit)?,
    private val onShare: ((Track) -> Unit)?,
    private val onDownload: ((Track) -> Unit)?,
    private val onHide: ((Track) -> Unit)?,
    private val onCopy: ((Track) -> Unit)?,
    private val onInfo: ((Track) -> Unit)?,
    private val onRateAll: ((Track, Int) -> Unit)?,
    private val onTap: ((Track) -> Unit)?,
    private val onMoveTo: ((Track) -> Unit)?,
    private val onOpenAlbum: ((Track) -> Unit)?,
    private val onOpenArtist: (Track) -> Unit,
    private val onEdit: ((Track) -> Unit)?,
    private val onAddToQueue: ((Track) -> Unit)?,
    private val onRemoveFromPlaylist: ((Track) -> Unit)?,
    private val onPlay: ((Track) -> Unit)?,
    private val onSelectAll: ((Track) -> Unit)?,
    private val onClearSelection: ((Track) -> Unit)?,
    private val onDismissMenu: ((Track) -> Unit)?,
    private val pressedState: androidx.compose.runtime.State<Boolean>,
    private val currentId: String?,
    private val artwork: @Composable (String, androidx.compose.ui.Modifier) -> Unit,
    private val showBadge: Boolean,
    private val onArtist: (String) -> Unit,
    private val showPlay: Boolean,
) {
    @Composable
    fun LazyItemScope.itemContent(index: Int) {
        // The row's track comes from listItems, while the end-of-list check, the queue and the
        // reorder actions use tracks.
        val track = listItems[index]
        // Paging fires only on the last index of tracks, only while more remain to load, and only
        // when the pressed state reports false.
        if (index == tracks.lastIndex && !loadedAll && !pressedState.isPressed()) {
            // The invoker is remembered per callback, so recomposing the same row reuses it
            // instead of building a new one.
            val effect = remember(onReachEnd) { SuspendInvoker(onReachEnd) }
            // Keyed on tracks.size, the effect restarts only once the list has grown. For example,
            // 50 tracks become 100 after a page loads, and the new last row then triggers the next
            // load.
            LaunchedEffect(tracks.size, effect)
        }
        // Built on each recomposition; it also sets contextTrackCount below.
        val queue = TrackQueueBuilder.buildQueue(selection, track, tracks)
        // The key list matches every argument given to trackListBuilder. An argument added there
        // without a matching key would leave stale handlers in place.
        val handlers = remember(
            queue, onRate, tracks, index, selectedIds, track, favorites, onPlayNext,
            onAddToPlaylist, playCounts, onReorder, reorderable, onMoveUp, onMoveDown,
            onRemove, onShare, onDownload, onHide, onCopy, onInfo, onRateAll, onTap,
            onMoveTo, onOpenAlbum, onOpenArtist, onEdit, onAddToQueue, onRemoveFromPlaylist,
            onPlay, onSelectAll, onClearSelection, onDismissMenu,
        ) {
            trackListBuilder(
                queue, onRate, selectedIds, track, favorites, onPlayNext, onAddToPlaylist,
                playCounts, onMoveUp, onMoveDown, onRemove, onShare, onDownload, onHide,
                onCopy, onInfo, onRateAll, onTap, onMoveTo, onOpenAlbum, onOpenArtist,
                onEdit, onAddToQueue, onRemoveFromPlaylist, onPlay, onSelectAll,
                onClearSelection, onDismissMenu, tracks, index, onReorder, reorderable,
            )
        }
        // The remembered handler object is the capsule's click action.
        CapsuleButton(onClick = handlers) {
            // A null currentId never marks a row as playing. A track without a play count shows 0.
            // contextTrackCount is the queue only when it holds two or more tracks, otherwise
            // null. The checkbox writes through selection with the full tracks list.
            LibraryTrackRow(
                track,
                index = index,
                isNowPlaying = currentId != null && track.id == currentId,
                reorderHandlers = remember(onReorder, tracks, index, reorderable) {
                    // Rebuilt when tracks or index change, so a moved row gets handlers for its
                    // new position.
                    ReorderAllAction(onReorder, tracks, index, reorderable)
                },
                artwork = artwork,
                showRating = showBadge,
                starred = favorites.isFavorite(track.id, track.isStarred),
                onRowClick = onPlay?.takeIf { showPlay }?.let {
                    // A single click plays the track only when showPlay is true and onPlay is set;
                    // otherwise onRowClick is null.
                    remember(it, track) { TrackClickAction(it, track) }
                },
                onRowDoubleClick = onTap?.let {
                    // Double click is wired only when onTap exists, remembered per track.
                    remember(it, track) { TrackTapAction(it, track) }
                },
                selected = selectedIds.contains(track.id),
                playCount = playCounts[track.id] ?: 0,
                contextTrackCount = queue.takeIf { it.size > 1 },
                onInfo = onInfo,
                onOpenArtist = onArtist,
                checked = selection.isSelected(track.id),
                onSelectionCheckedChange = remember(selection, track, tracks) {
                    { checked: Boolean -> selection.setSelected(track, checked, tracks) }
                },
            )
        }
    }
}
