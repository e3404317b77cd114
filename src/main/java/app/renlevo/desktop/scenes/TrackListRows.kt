package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Track

// The names a track list's items ([TrackListItems]) call, written from its calls over the ones that stand.

/** The song lists' selection ([SongListSelectionState]) under the name the track list's items use. */
typealias SelectionState<ID> = SongListSelectionState<ID>

/** Ticks or unticks [track]'s box: the selection keeps its settings and gains or loses the song. */
@Suppress("UNUSED_PARAMETER")
fun SongListSelectionState<String>.setSelected(track: Track, checked: Boolean, tracks: List<Track>) =
    selectAll(if (checked) selection.selected + track.id else selection.selected - track.id)

/** Whether the list is being pressed, as the item reads its pressed state. */
fun State<Boolean>.isPressed(): Boolean = value

/** Runs [effect] once per [key1] in the item's composition ([SuspendInvoker] as the effect's block). */
@Composable
fun LaunchedEffect(key1: Any?, effect: SuspendInvoker) = LaunchedEffect(key1) { effect.runSuspend(this) }

/** A row with [onClick]'s menu on a secondary click (the now-playing bar's [CapsuleButton] under the item's argument name). */
@Composable
fun CapsuleButton(onClick: () -> List<MenuEntry>, content: @Composable () -> Unit) = CapsuleButton(menuItems = onClick, content = content)

/** Reorders the list from the row at [index] with no transform of the list: [action] with the list as it is. */
fun ReorderAllAction(
    action: ((List<Track>, Int, Boolean, (List<Track>) -> List<Track>) -> Unit)?,
    tracks: List<Track>,
    index: Int,
    flag: Boolean,
): () -> Unit = { action?.invoke(tracks, index, flag) { it } }

/**
 * A song's menu in the shape the track list's items call: the songs table's [buildTrackMenu] for the selection that
 * holds the row ([queue], else [track]; Play: [onPlay], else the list from the row through [onReorder]; Play Next, Add
 * to Queue, Add to Playlist, Rate, Show Album, Show Artist), then Get Info, Share, Download, Move Up, Move Down and
 * Remove from Playlist where given.
 */
@Suppress("UNUSED_PARAMETER")
fun trackListBuilder(
    queue: List<Track>, onRate: ((Track, Int) -> Unit)?, selectedIds: Set<String>, track: Track, favorites: FavoriteIds,
    onPlayNext: ((Track) -> Unit)?, onAddToPlaylist: ((Track) -> Unit)?, playCounts: Map<String, Int>,
    onMoveUp: ((Track) -> Unit)?, onMoveDown: ((Track) -> Unit)?, onRemove: ((Track) -> Unit)?, onShare: ((Track) -> Unit)?,
    onDownload: ((Track) -> Unit)?, onHide: ((Track) -> Unit)?, onCopy: ((Track) -> Unit)?, onInfo: ((Track) -> Unit)?,
    onRateAll: ((Track, Int) -> Unit)?, onTap: ((Track) -> Unit)?, onMoveTo: ((Track) -> Unit)?, onOpenAlbum: ((Track) -> Unit)?,
    onOpenArtist: (Track) -> Unit, onEdit: ((Track) -> Unit)?, onAddToQueue: ((Track) -> Unit)?,
    onRemoveFromPlaylist: ((Track) -> Unit)?, onPlay: ((Track) -> Unit)?, onSelectAll: ((Track) -> Unit)?,
    onClearSelection: ((Track) -> Unit)?, onDismissMenu: ((Track) -> Unit)?, tracks: List<Track>, index: Int,
    onReorder: ((List<Track>, Int, Boolean, (List<Track>) -> List<Track>) -> Unit)?, reorderable: Boolean,
): () -> List<MenuEntry> = {
    val each = { f: (Track) -> Unit -> { list: List<Track> -> list.forEach(f) } }
    val extra = listOfNotNull(
        onInfo?.let { f -> MenuEntry.Item("Get Info") { f(track) } },
        onShare?.let { f -> MenuEntry.Item("Share") { f(track) } },
        onDownload?.let { f -> MenuEntry.Item("Download") { f(track) } },
        onMoveUp?.let { f -> MenuEntry.Item("Move Up") { f(track) } },
        onMoveDown?.let { f -> MenuEntry.Item("Move Down") { f(track) } },
        onRemoveFromPlaylist?.let { f -> MenuEntry.Item("Remove from Playlist") { f(track) } },
    )
    buildTrackMenu(
        queue.ifEmpty { listOf(track) },
        onPlay = { list -> if (onPlay != null) onPlay(list.first()) else onReorder?.invoke(tracks, index, reorderable) { it } },
        onPlayNext = onPlayNext?.let(each), onAddToQueue = onAddToQueue?.let(each),
        onAddToPlaylist = onAddToPlaylist?.let { f -> { list: List<Track>, _: String -> list.forEach(f) } },
        onShowAlbum = onOpenAlbum, onShowArtist = onOpenArtist,
        onRate = (onRateAll ?: onRate)?.let { f -> { list: List<Track>, stars: Int -> list.forEach { f(it, stars) } } },
    ) + (if (extra.isEmpty()) extra else listOf(MenuEntry.Divider) + extra)
}

/**
 * A song's row in a track list ([TrackListItems]): the library's song row ([SongRow.renderLibraryTrackRow]) with the
 * play mark on [isNowPlaying], the heart for [starred], the tick for [checked], the plays, the selection's tint for
 * [selected]; a click runs [onRowClick], else [onRowDoubleClick], else [reorderHandlers].
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun LibraryTrackRow(
    track: Track,
    index: Int,
    isNowPlaying: Boolean,
    reorderHandlers: () -> Unit,
    artwork: @Composable (String, Modifier) -> Unit,
    showRating: Boolean,
    starred: Boolean,
    onRowClick: (() -> Unit)?,
    onRowDoubleClick: (() -> Unit)?,
    selected: Boolean,
    playCount: Int,
    contextTrackCount: List<Track>?,
    onInfo: ((Track) -> Unit)?,
    onOpenArtist: (String) -> Unit,
    checked: Boolean,
    onSelectionCheckedChange: (Boolean) -> Unit,
) = SongRow.renderLibraryTrackRow(
    track, index, isNowPlaying, onRowClick ?: onRowDoubleClick ?: reorderHandlers, artwork, isSelected = selected,
    queueTracks = contextTrackCount, isFavorite = starred, isChecked = checked, playCount = playCount,
    onInfo = onInfo?.let { f -> { f(track) } }, onArtistClick = onOpenArtist,
)
