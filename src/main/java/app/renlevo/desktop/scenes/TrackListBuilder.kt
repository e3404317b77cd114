/*
 * Produces one track's menu entries on demand. When invoked, it packs its callbacks and state into
 * a TrackRowBuilder and hands that, with the full track list, to trackMenuItems. It holds no
 * mutable state, so each call builds a fresh row builder from the same constructor values. Every
 * parameter after tracks is forwarded to TrackRowBuilder unchanged and in the same order, so the
 * two parameter lists must be changed together.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Track

/** Supplies the menu entries for a track of the given list via [trackMenuItems]. */
class TrackListBuilder(
    private val tracks: List<Track>,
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
    // Builds a new row builder on every call instead of caching one, so repeated invocations share
    // nothing beyond the captured values.
    fun buildRows(): List<MenuEntry> {
        // The row builder is passed without being invoked; as a () -> List<MenuEntry> it produces
        // entries only if something calls it.
        return trackMenuItems(
            tracks,
            TrackRowBuilder(
                onIndexed,
                selectedIds,
                track,
                favorites,
                isPlaying,
                isSelectable,
                counts,
                onPlayNext,
                onAddToQueue,
                onInfo,
                onAddToPlaylist,
                onRate,
                onShare,
                onDownload,
                onRemove,
                onRatingChange,
                onArtist,
                onAlbum,
                onTitleChange,
                onCreditLine,
                onQueueTrack,
                onMoveTrack,
                onSearchText,
                onHide,
                onTrackDetails,
                onSelect,
                onLongPress,
                rowTracks,
                rowIndex,
                reorder,
                reorderFlag,
            ),
        )
    }

    // Lets this builder be passed wherever a () -> List<MenuEntry> is expected.
    override fun invoke(): List<MenuEntry> {
        return buildRows()
    }
}
