package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.AccessoryKind
import app.renlevo.android.model.QualityLabelFactory
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackRowAccessories
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.clickWithKeys
import app.renlevo.desktop.desktopClickable

/** The library's song rows ([SingleRowContent], [renderTrackRowWithFlags], [ArtistDetailContent]). */
object SongRow {
    /**
     * A song's row: cover (with a play mark on the [isCurrent] song, full while [isPlaying]; its number when not
     * [showArtwork]), title, artist and album, the badges, length. A click runs [onClick]; with Ctrl or Shift it
     * goes to [onSelectQueueTracks]. A marked row ([isSelected]: in the selection) is tinted, and a row that is not
     * [enabled] is dimmed and takes no click. [queueTracks], the selection the row is part of when it holds several,
     * is for its menu, which the caller holds. Badges: a heart for [isFavorite], a tick for [isChecked], the plays of
     * [playCount], the download's percent [downloadProgress] (the Downloaded mark once it is whole), a queue mark for [isQueued]; buttons for [onPlay],
     * [onPlayNext], [onRemoveFromQueue] and [onInfo], and the artist's name opens it through [onArtistClick].
     */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    fun renderLibraryTrackRow(
        track: Track,
        index: Int,
        isCurrent: Boolean,
        onClick: () -> Unit,
        artwork: @Composable (String, Modifier) -> Unit,
        isPlaying: Boolean = false,
        isSelected: Boolean = false,
        enabled: Boolean = true,
        queueTracks: List<Track>? = null,
        onSelectQueueTracks: (SelectionMode) -> Unit = {},
        showArtwork: Boolean = true,
        isFavorite: Boolean = false,
        isChecked: Boolean = false,
        playCount: Int = 0,
        downloadProgress: Int = 0,
        isQueued: Boolean = false,
        onPlay: (() -> Unit)? = null,
        onPlayNext: (() -> Unit)? = null,
        onRemoveFromQueue: (() -> Unit)? = null,
        onInfo: (() -> Unit)? = null,
        onArtistClick: ((String) -> Unit)? = null,
    ) {
        val c = DesktopThemeColors.colors
        Row(
            Modifier.fillMaxWidth()
                .background(if (isSelected) c.focused else Color.Transparent)
                .then(if (enabled) Modifier.clickWithKeys(onSelectQueueTracks, onClick) else Modifier.alpha(0.5f))
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
        ) {
            Box(Modifier.size(36.dp).background(if (showArtwork) c.surface else Color.Transparent), contentAlignment = Alignment.Center) {
                if (!showArtwork) Text("${index + 1}", color = c.textTertiary, style = AppTypography.caption)
                else track.coverArtId?.let { artwork(it, Modifier.fillMaxSize()) }
                if (isCurrent) Icon(Icons.Filled.PlayArrow, null, Modifier.size(16.dp), tint = c.accentSolid.copy(alpha = if (isPlaying) 1f else 0.5f))
            }
            Column(Modifier.weight(1f)) {
                Text(track.title, color = if (isCurrent) c.accentSolid else c.textPrimary, style = AppTypography.body, maxLines = 1)
                Row {
                    val artistId = track.artistId
                    track.artist?.let { name ->
                        Text(name, color = c.textSecondary, style = AppTypography.caption, maxLines = 1,
                            modifier = if (onArtistClick != null && artistId != null) Modifier.desktopClickable { onArtistClick(artistId) } else Modifier)
                    }
                    track.album?.let { Text((if (track.artist != null) " · " else "") + it, color = c.textSecondary, style = AppTypography.caption, maxLines = 1) }
                }
            }
            if (isChecked) Icon(Icons.Filled.Check, "Checked", Modifier.size(14.dp), tint = c.accentSolid)
            if (isQueued) Icon(Icons.AutoMirrored.Filled.QueueMusic, "In the queue", Modifier.size(14.dp), tint = c.textSecondary)
            // The badges give way, rating first, as the row narrows (TrackRowLayout's order).
            val rating = track.userRating ?: 0
            val quality = QualityLabelFactory.qualityFor(track, LocalQualityBadgeEnabled.current)
            val badges = TrackRowAccessories(favorite = isFavorite, rating = rating > 0, playCount = playCount > 0,
                badge = if (quality != null) TrackRowAccessories.BadgeStyle.FULL else TrackRowAccessories.BadgeStyle.NONE, download = downloadProgress > 0)
            TrackRowAccessoryCluster(badges, Dimens.spacingSmall, 0.dp) {
                AccessorySlot(AccessoryKind.RATING) { Text("★".repeat(rating.coerceAtMost(5)), color = c.accentSolid, style = AppTypography.caption) }
                AccessorySlot(AccessoryKind.PLAY_COUNT) {
                    Text(if (playCount == 1) "1 play" else "$playCount plays", color = c.textTertiary, style = AppTypography.caption)
                }
                if (quality != null) AccessoryBadgeSlots { Text(QualityLabelFactory.shortCode(quality), color = c.textSecondary, style = AppTypography.caption) }
                AccessorySlot(AccessoryKind.FAVORITE) { Icon(Icons.Filled.Favorite, "Favorite", Modifier.size(14.dp), tint = c.accentSolid) }
                AccessorySlot(AccessoryKind.DOWNLOAD) {
                    if (downloadProgress >= 100) Icon(Icons.Filled.ArrowCircleDown, "Downloaded", Modifier.size(14.dp), tint = c.accentSolid)
                    else Text("$downloadProgress%", color = c.textTertiary, style = AppTypography.caption)
                }
            }
            onPlay?.let { RowButton(Icons.Filled.PlayArrow, "Play", it) }
            onPlayNext?.let { RowButton(Icons.AutoMirrored.Filled.PlaylistAdd, "Play Next", it) }
            onRemoveFromQueue?.let { RowButton(Icons.Filled.Close, "Remove from Queue", it) }
            onInfo?.let { RowButton(Icons.Filled.Info, "Get Info", it) }
            Text(formatDuration(track.duration), color = c.textSecondary, style = AppTypography.caption)
        }
    }

    /**
     * A song's menu in the shape the row builders (`TrackMenuBuilder`) call: the songs table's [buildTrackMenu]
     * for [track] (Play, Play Next: [onPlayNextTrack], else [onPlayNext]; Add to Queue, Add to Playlist, Rate,
     * Show Album, Show Artist, else [onGoToArtist]), the favorite's switch ([onStar], by [isStarredTrack]) and Share ([onShare]).
     */
    @Suppress("UNUSED_PARAMETER")
    fun buildTrackMenu(
        track: Track,
        onPlayNext: () -> Unit,
        onPlayNextTrack: ((Track) -> Unit)?,
        onPlay: (Track) -> Unit,
        onQueue: (Track) -> Unit,
        onInfo: (Track) -> Unit,
        onSelectTrack: (Track) -> Unit,
        onRemoveFromState: (Track) -> Unit,
        onAddToPlaylist: (Track) -> Unit,
        onShare: (Track) -> Unit,
        onGoToArtist: ((Track) -> Unit)?,
        onRate: ((Track, Int) -> Unit)?,
        onDownload: ((Track) -> Unit)?,
        isFavoriteTrack: Boolean,
        onEdit: ((Track) -> Unit)?,
        onDelete: ((Track) -> Unit)?,
        onShowAlbum: ((Track) -> Unit)?,
        onShowArtist: ((Track) -> Unit)?,
        onStar: (Track) -> Unit,
        onTitleChange: ((String) -> Unit)?,
        onCredit: ((Track) -> Unit)?,
        isStarredTrack: Boolean,
        playCount: Int,
        onHide: ((Track) -> Unit)?,
    ): List<MenuEntry> = app.renlevo.desktop.scenes.buildTrackMenu(
        listOf(track), { onPlay(track) }, { onPlayNextTrack?.invoke(track) ?: onPlayNext() }, { onQueue(track) },
        { _, _ -> onAddToPlaylist(track) }, onShowAlbum = onShowAlbum, onShowArtist = onShowArtist ?: onGoToArtist,
        onRate = onRate?.let { rate -> { tracks: List<Track>, stars: Int -> tracks.forEach { rate(it, stars) } } },
    ) + MenuEntry.Item(if (isStarredTrack) "Remove from Favorites" else "Add to Favorites") { onStar(track) } +
        MenuEntry.Item("Share") { onShare(track) }

    @Composable
    private fun RowButton(icon: ImageVector, label: String, onClick: () -> Unit) =
        Icon(icon, label, Modifier.size(16.dp).desktopClickable(onClick), tint = DesktopThemeColors.colors.textSecondary)
}

/** A favorite song's row ([FavoriteTrackItemContent]): [SongRow.renderLibraryTrackRow] with its flags. */
@Composable
internal fun renderTrackRowWithFlags(
    track: Track,
    index: Int,
    isCurrent: Boolean,
    onTap: () -> Unit,
    renderRow: @Composable (String?, Modifier) -> Unit,
    showArtwork: Boolean,
    isFavorite: Boolean,
    onPlay: (() -> Unit)?,
    isSelected: Boolean,
    downloadCount: Int,
    isListChecked: Boolean,
    onInfo: (() -> Unit)?,
    onArtistTap: ((String) -> Unit)?,
    onArtistClick: ((String) -> Unit)?,
    selectionListForDrag: List<Track>?,
    multiSelectRange: (SelectionMode) -> Unit,
) = SongRow.renderLibraryTrackRow(
    track, index, isCurrent, onTap, { id, modifier -> renderRow(id, modifier) }, isSelected = isSelected, queueTracks = selectionListForDrag,
    onSelectQueueTracks = multiSelectRange, showArtwork = showArtwork, isFavorite = isFavorite, isChecked = isListChecked,
    downloadProgress = downloadCount, onPlay = onPlay, onInfo = onInfo, onArtistClick = onArtistTap ?: onArtistClick,
)

/** The song the player plays, which an artist's song rows ([ArtistDetailContent]) mark; none without a provider. */
internal val LocalCurrentTrackId = compositionLocalOf<String?> { null }

/** An artist's song row ([ArtistTrackRowContent]): [SongRow.renderLibraryTrackRow] with the play mark, its star, queue mark, plays and buttons. */
@Composable
internal fun ArtistDetailContent(
    track: Track,
    index: Int,
    onTap: () -> Unit,
    coverContent: @Composable (String, Modifier) -> Unit,
    isStarred: Boolean,
    onPlayNext: (() -> Unit)?,
    isQueued: Boolean,
    onRemoveFromQueue: (() -> Unit)?,
    playCount: Int,
    onSafeArtist: ((Track) -> Unit)?,
    onArtist: ((String) -> Unit)?,
    isSelected: Boolean,
    tracks: List<Track>,
    onMenuAction: (SelectionMode) -> Unit,
) = SongRow.renderLibraryTrackRow(
    track, index, track.id == LocalCurrentTrackId.current, onTap, coverContent, isSelected = isSelected, queueTracks = tracks.takeIf { it.size > 1 },
    onSelectQueueTracks = onMenuAction, isFavorite = isStarred, playCount = playCount, isQueued = isQueued,
    onPlayNext = onPlayNext, onRemoveFromQueue = onRemoveFromQueue.takeIf { isQueued },
    onArtistClick = onSafeArtist?.let { open -> { _: String -> open(track) } } ?: onArtist,
)

/**
 * A genre's song row (`TrackRow` in GenreDetailItems.kt), in the shape of its 23 arguments: [SongRow.renderLibraryTrackRow]
 * with the play mark on [isCurrent], the heart, the Play button [onPlay], the selection's tint [isMarked], the plays,
 * the tick [isChecked], and the artist's link ([onArtistTrack], else [onArtistClick]).
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun renderLibraryTrackRow(
    track: Track,
    index: Int,
    isCurrent: Boolean,
    onClick: () -> Unit,
    artwork: @Composable (String?, Modifier) -> Unit,
    onPlayNext: (() -> Unit)?,
    isPlaying: Boolean,
    isFavorite: Boolean,
    onPlay: (() -> Unit)?,
    isMarked: Boolean,
    onRemoveFromQueue: (() -> Unit)?,
    playCount: Int,
    isChecked: Boolean,
    isQueued: Boolean,
    onLongPress: (() -> Unit)?,
    onArtistTrack: ((Track) -> Unit)?,
    onArtistClick: ((Track) -> Unit)?,
    onInfo: (() -> Unit)?,
    downloadProgress: Int,
    showNumber: Boolean,
    isUnavailable: Boolean,
    queueTracks: List<Track>?,
    onSelectQueueTracks: (SelectionMode) -> Unit,
) = SongRow.renderLibraryTrackRow(
    track, index, isCurrent, onClick, { id, modifier -> artwork(id, modifier) }, isPlaying, isSelected = isMarked,
    enabled = !isUnavailable, queueTracks = queueTracks, onSelectQueueTracks = onSelectQueueTracks, showArtwork = !showNumber,
    isFavorite = isFavorite, isChecked = isChecked, playCount = playCount, downloadProgress = downloadProgress, isQueued = isQueued,
    onPlay = onPlay, onPlayNext = onPlayNext, onRemoveFromQueue = onRemoveFromQueue, onInfo = onInfo,
    onArtistClick = (onArtistTrack ?: onArtistClick)?.let { open -> { _: String -> open(track) } },
)

/**
 * A song's own menu in the shape the row's menu builder ([TrackRowBuilder]) calls: the songs table's [buildTrackMenu]
 * for [track] (Play: [reorderAll], the row's list from the row; Play Next, Add to Queue, Add to Playlist, Show Album,
 * Show Artist, Rate), then Get Info, Share, Download and Remove where given.
 */
@Suppress("UNUSED_PARAMETER")
fun buildTrackMenu(
    track: Track,
    reorderAll: () -> Unit,
    onReorderViewTracks: ((Track) -> Unit)?,
    onPlayNext: (Track) -> Unit,
    onAddToQueue: (Track) -> Unit,
    onInfo: (Track) -> Unit,
    onAddToPlaylist: (Track) -> Unit,
    onRate: (Track) -> Unit,
    onShare: (Track) -> Unit,
    onDownload: (Track) -> Unit,
    onRemove: (Track) -> Unit,
    onRatingChange: (Track, Int) -> Unit,
    onArtist: (Track) -> Unit,
    isSelected: Boolean,
    onAlbum: (Track) -> Unit,
    onTitleChange: (Track) -> Unit,
    onCreditLine: (Track) -> Unit,
    onNavigateQueue: (Track) -> Unit,
    onMoveToQueuePosition: (Track) -> Unit,
    onSearchForText: (String) -> Unit,
    onHide: (Track) -> Unit,
    isFavorite: Boolean,
    onTrackDetails: (Track) -> Unit,
    isNowPlaying: Boolean,
    onSelect: (Track) -> Unit,
    selectable: Boolean,
    playCount: Int,
    onLongPress: (Track) -> Unit,
): List<MenuEntry> = buildTrackMenu(
    listOf(track), { reorderAll() }, { onPlayNext(track) }, { onAddToQueue(track) }, { _, _ -> onAddToPlaylist(track) },
    onShowAlbum = onAlbum, onShowArtist = onArtist, onRate = { _, stars -> onRatingChange(track, stars) },
) + listOf(
    MenuEntry.Divider,
    MenuEntry.Item("Get Info") { onInfo(track) },
    MenuEntry.Item("Share") { onShare(track) },
    MenuEntry.Item("Download") { onDownload(track) },
    MenuEntry.Item("Remove") { onRemove(track) },
)
