/*
 * Takes the same inputs as TrackMenuBuilder plus a track list, copies them into a builder, and
 * passes that builder's bound buildMenu to trackMenuItems together with the list. Because the
 * builder is bound to the single captured track, the function it passes builds entries for that
 * track no matter how trackMenuItems uses the list.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Track

/**
 * Builds the per-track context menu entries for a list of tracks, delegating per-track
 * menu construction to [TrackMenuBuilder].
 */
class TrackMenuFactory(
    private val tracks: List<Track>,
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
     * Each call creates a fresh builder, so no menu or adapter is cached between calls.
     */
    fun buildMenu(): List<MenuEntry> {
        // Every argument is forwarded by name with the same value. tracks is the only field that
        // does not go to the builder and is used only when calling trackMenuItems.
        val built = TrackMenuBuilder(
            onPlayNextTrack = onPlayNextTrack,
            onArtistSelected = onArtistSelected,
            favoriteTrackIds = favoriteTrackIds,
            track = track,
            favoriteIds = favoriteIds,
            playCounts = playCounts,
            onTrackPlay = onTrackPlay,
            onQueueTrack = onQueueTrack,
            onTrackInfoClick = onTrackInfoClick,
            onSelectTrack = onSelectTrack,
            onRemove = onRemove,
            onAddToPlaylist = onAddToPlaylist,
            onShare = onShare,
            onRating = onRating,
            onDownload = onDownload,
            onEdit = onEdit,
            onDelete = onDelete,
            onShowAlbum = onShowAlbum,
            onShowArtist = onShowArtist,
            onStar = onStar,
            onTitleChange = onTitleChange,
            onCredit = onCredit,
            onHide = onHide,
            queue = queue,
            index = index,
            onIndexedAction = onIndexedAction,
        )
        // The bound reference takes no arguments, so whenever trackMenuItems calls it, the result
        // reflects only this factory's fixed inputs. trackMenuItems decides when it is called and
        // how often.
        return trackMenuItems(tracks, built::buildMenu)
    }
}
