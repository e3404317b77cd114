/*
 * Every input is fixed at construction, so the menu depends only on the captured track, queue,
 * index, lookup tables and callbacks. buildMenu reads the favorite set, the FavoriteIds lookup and
 * the play-count map for the track's id, wraps two nullable callbacks in small adapter classes,
 * and hands everything to SongRow.buildTrackMenu. It keeps no state between calls and can be
 * called repeatedly.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Track

// Builds the per-track [MenuEntry] list from the target track and its context.
class TrackMenuBuilder(
    private val onPlayNextTrack: ((List<Track>, Int) -> Unit)?,
    private val onArtistSelected: ((String) -> Unit)?,
    private val favoriteTrackIds: Set<String>,
    private val track: Track,
    private val favoriteIds: FavoriteIds,
    private val playCounts: Map<String, Int>,
    private val onTrackPlay: (Track) -> Unit,
    private val onQueueTrack: (Track) -> Unit,
    private val onTrackInfoClick: (Track) -> Unit,
    private val onSelectTrack: (Track) -> Unit,
    private val onRemove: (Track) -> Unit,
    private val onAddToPlaylist: (Track) -> Unit,
    private val onShare: (Track) -> Unit,
    private val onRating: ((Track, Int) -> Unit)?,
    private val onDownload: ((Track) -> Unit)?,
    private val onEdit: ((Track) -> Unit)?,
    private val onDelete: ((Track) -> Unit)?,
    private val onShowAlbum: ((Track) -> Unit)?,
    private val onShowArtist: ((Track) -> Unit)?,
    private val onStar: (Track) -> Unit,
    private val onTitleChange: ((String) -> Unit)?,
    private val onCredit: ((Track) -> Unit)?,
    private val onHide: ((Track) -> Unit)?,
    private val queue: List<Track>,
    private val index: Int,
    private val onIndexedAction: (Int, List<Track>) -> Unit,
) {
    /**
     * Each call allocates new adapter objects. A null nullable callback stays null rather than
     * being replaced with a no-op.
     */
    fun buildMenu(): List<MenuEntry> {
        // The adapter ignores the track it is given and always calls onPlayNextTrack with the
        // captured queue and index; it is null when onPlayNextTrack is null.
        val playNextAdapter = onPlayNextTrack?.let { TrackIndexCallback(it, queue, index) }
        // The handler calls onArtistSelected only when the track has a non-null artistId, so
        // tracks without one trigger nothing.
        val artistHandler = onArtistSelected?.let { ArtistIdClickHandler(it) }
        val isFavTrack = track.id in favoriteTrackIds
        // Both the id and the track's own isStarred flag are passed, so the result can differ from
        // the plain set membership computed above.
        val isStarredTrack = favoriteIds.isFavorite(track.id, track.isStarred)
        // Tracks absent from the map count as zero: with playCounts = {"a" to 3}, a track with id
        // "b" gets 0.
        val playCount = playCounts[track.id] ?: 0
        // onPlayNext receives (index, queue) while the onPlayNextTrack adapter passes (queue,
        // index); the two callbacks take their arguments in opposite order.
        return SongRow.buildTrackMenu(
            track = track,
            onPlayNext = IndexedTrackCallback(onIndexedAction, index, queue),
            onPlayNextTrack = playNextAdapter,
            onPlay = onTrackPlay,
            onQueue = onQueueTrack,
            onInfo = onTrackInfoClick,
            onSelectTrack = onSelectTrack,
            onRemoveFromState = onRemove,
            onAddToPlaylist = onAddToPlaylist,
            onShare = onShare,
            onGoToArtist = artistHandler,
            onRate = onRating,
            onDownload = onDownload,
            isFavoriteTrack = isFavTrack,
            onEdit = onEdit,
            onDelete = onDelete,
            onShowAlbum = onShowAlbum,
            onShowArtist = onShowArtist,
            onStar = onStar,
            onTitleChange = onTitleChange,
            onCredit = onCredit,
            isStarredTrack = isStarredTrack,
            playCount = playCount,
            onHide = onHide,
        )
    }
}
