/*
 * Assembles the menu entries for a single track. It derives per-track flags from shared state (the
 * selection set, favorites, the playing and selectable predicates, and play counts), wraps the
 * list-and-index callbacks into small action objects, and passes everything by name to
 * buildTrackMenu. Each call recomputes the flags, so the results follow the current contents of
 * the captured set, map and predicates. Most callbacks are forwarded as given, and a few are
 * renamed at the call.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Track

/** Builds the menu entries for one track. */
class TrackRowBuilder(
    private val onIndexed: ((List<Track>, Int) -> Unit)?,
    private val selectedIds: Set<String>,
    private val track: Track,
    private val favorites: FavoriteIds,
    private val isPlaying: (Track) -> Boolean,
    private val isSelectable: (Track) -> Boolean,
    private val counts: Map<String, Int>,
    private val onPlayNext: (Track) -> Unit,
    private val onAddToQueue: (Track) -> Unit,
    private val onInfo: (Track) -> Unit,
    private val onAddToPlaylist: (Track) -> Unit,
    private val onRate: (Track) -> Unit,
    private val onShare: (Track) -> Unit,
    private val onDownload: (Track) -> Unit,
    private val onRemove: (Track) -> Unit,
    private val onRatingChange: (Track, Int) -> Unit,
    private val onArtist: (Track) -> Unit,
    private val onAlbum: (Track) -> Unit,
    private val onTitleChange: (Track) -> Unit,
    private val onCreditLine: (Track) -> Unit,
    private val onQueueTrack: (Track) -> Unit,
    private val onMoveTrack: (Track) -> Unit,
    private val onSearchText: (String) -> Unit,
    private val onHide: (Track) -> Unit,
    private val onTrackDetails: (Track) -> Unit,
    private val onSelect: (Track) -> Unit,
    private val onLongPress: (Track) -> Unit,
    private val rowTracks: List<Track>,
    private val rowIndex: Int,
    private val reorder: (List<Track>, Int, Boolean, ((List<Track>) -> List<Track>)?) -> Unit,
    private val reorderFlag: Boolean,
) : () -> List<MenuEntry> {
    fun buildRows(): List<MenuEntry> {
        // Created only when onIndexed is non-null; otherwise buildTrackMenu receives null for
        // onReorderViewTracks.
        val indexAction =
            onIndexed?.let { TrackIndexAction(it, rowTracks, rowIndex) }
        // Membership is checked by track id, so two Track objects with the same id are both
        // treated as selected.
        val isSelected = selectedIds.contains(track.id)
        // Favorites receive both the id and the track's own starred flag to decide.
        val isFavorite = favorites.isFavorite(track.id, track.isStarred)
        val isNowPlaying = isPlaying(track)
        val selectable = isSelectable(track)
        // Tracks missing from counts report zero plays; for example, an empty map gives playCount
        // 0.
        val playCount = counts[track.id] ?: 0
        // reorderAll always gets a ReorderAction built from rowTracks, rowIndex and reorderFlag,
        // which calls reorder with null as its last argument.
        val rows = buildTrackMenu(
            track = track,
            reorderAll = ReorderAction(reorder, rowTracks, rowIndex, reorderFlag),
            onReorderViewTracks = indexAction,
            onPlayNext = onPlayNext,
            onAddToQueue = onAddToQueue,
            onInfo = onInfo,
            onAddToPlaylist = onAddToPlaylist,
            onRate = onRate,
            onShare = onShare,
            onDownload = onDownload,
            onRemove = onRemove,
            onRatingChange = onRatingChange,
            onArtist = onArtist,
            isSelected = isSelected,
            onAlbum = onAlbum,
            onTitleChange = onTitleChange,
            onCreditLine = onCreditLine,
            onNavigateQueue = onQueueTrack,
            onMoveToQueuePosition = onMoveTrack,
            onSearchForText = onSearchText,
            onHide = onHide,
            isFavorite = isFavorite,
            onTrackDetails = onTrackDetails,
            isNowPlaying = isNowPlaying,
            onSelect = onSelect,
            selectable = selectable,
            playCount = playCount,
            onLongPress = onLongPress,
        )
        return rows
    }

    /**
     * Returns the same result as buildRows, letting this builder act as a menu-entry producer.
     */
    override fun invoke(): List<MenuEntry> {
        return buildRows()
    }
}
