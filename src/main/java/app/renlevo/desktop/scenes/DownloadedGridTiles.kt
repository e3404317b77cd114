package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.DownloadProgress
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.tileClickable

/** The cover edge of an album tile in the downloaded grids. */
internal val libraryAlbumTileSpec: Dp = 180.dp

/** The cover edge of the album cells ([LibraryAlbumTile]): [libraryAlbumTileSpec]. */
internal val albumTileSpec: Dp get() = libraryAlbumTileSpec

/** The cover edge of [AlbumGridItemContent]'s three-action cells: [albumTileSpec]. */
internal val largeSpacing: Dp get() = albumTileSpec

/** A tile's width at the grid's density; null leaves the cell's own. */
@Composable
internal fun gridTileWidth(coverEdge: Dp): Dp? = densityTileWidth(coverEdge)

/** A grid cell holding one tile no wider than [width]. */
@Composable
internal fun GridTileCell(width: Dp?, content: @Composable () -> Unit) =
    Box(Modifier.fillMaxWidth()) { Box(Modifier.constrainWidth(width)) { content() } }

/** A cover grid's cell at the grid's density. */
@Composable
internal fun CoverGridCell(content: @Composable () -> Unit) = MacGridTileCell(content = content)

/**
 * An album's cell ([AlbumSection], [AlbumGridItemContent]'s three-action cells, the tile with a full menu of
 * [AlbumItemContent], the downloaded grids): [AlbumTile] with its cover ([content], [coverArtContent] or
 * [artworkContent]); a click runs [onClick], or [onPlay] when none is given; the hover button plays it; a
 * right click opens the menu of the actions given (Copy Link hands [onCopyLink] the album's id, Show Artist
 * [onArtistClick] the artist's id, Download is greyed while [downloadEnabled] is false). [onTitleTextAction]
 * is [onArtistClick] where that is not given. [onIndexSelected] is taken and not used: no caller says what
 * its index selects.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun LibraryAlbumTile(
    album: Album,
    onClick: (() -> Unit)? = null,
    onPlay: (() -> Unit)? = null,
    onShuffle: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: (@Composable (String, Modifier) -> Unit)? = null,
    coverArtContent: (@Composable (String, Modifier) -> Unit)? = null,
    artworkContent: (@Composable (String, Modifier) -> Unit)? = null,
    onPlayNext: (() -> Unit)? = null,
    onAddToQueue: (() -> Unit)? = null,
    onEnqueue: (() -> Unit)? = null,
    onFavorite: (() -> Unit)? = null,
    isFavorite: Boolean = false,
    onAddToPlaylist: (() -> Unit)? = null,
    onShowArtist: (() -> Unit)? = null,
    onArtistClick: ((String) -> Unit)? = null,
    onTitleTextAction: ((String) -> Unit)? = null,
    onLastFm: (() -> Unit)? = null,
    onCopyLink: ((String) -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onDownload: (() -> Unit)? = null,
    downloadEnabled: Boolean = true,
    onRemove: (() -> Unit)? = null,
    onIndexSelected: ((Int) -> Unit)? = null,
) = RenleVoMenu.CapsuleButton(items = {
    val artistId = album.artistId
    val showArtist = onShowArtist ?: artistId?.let { id -> (onArtistClick ?: onTitleTextAction)?.let { { it(id) } } }
    listOfNotNull(
        onPlay?.let { MenuEntry.Item("Play", onClick = it) },
        onPlayNext?.let { MenuEntry.Item("Play Next", onClick = it) },
        (onAddToQueue ?: onEnqueue)?.let { MenuEntry.Item("Add to Queue", onClick = it) },
        onShuffle?.let { MenuEntry.Item("Shuffle", onClick = it) },
        onClick?.let { MenuEntry.Item("Open", onClick = it) },
        onFavorite?.let { MenuEntry.Item(if (isFavorite) "Unfavorite" else "Favorite", onClick = it) },
        onAddToPlaylist?.let { MenuEntry.Item("Add to Playlist", onClick = it) },
        showArtist?.takeIf { artistId != null }?.let { MenuEntry.Item("Show Artist", onClick = it) },
        onLastFm?.let { MenuEntry.Item("Show on Last.fm", onClick = it) },
        onCopyLink?.let { copy -> MenuEntry.Item("Copy Link") { copy(album.id) } },
        onShare?.let { MenuEntry.Item("Share", onClick = it) },
        onDownload?.let { MenuEntry.Item("Download", downloadEnabled, it) },
        onRemove?.let { MenuEntry.Divider },
        onRemove?.let { MenuEntry.Item("Remove Download", onClick = it) },
    )
}) {
    AlbumTile(album, modifier, onClick = onClick ?: onPlay, onPlay = onPlay, artwork = (content ?: coverArtContent ?: artworkContent)
        ?.let { art -> { id: String?, m: Modifier -> id?.let { art(it, m) } } }, withMenu = false)
}

/** A downloaded album's tile (the downloaded grids' call): a click opens it; its menu plays, shuffles, opens or removes it, or shows its artist. */
@Composable
internal fun LibraryAlbumTile(
    modifier: Modifier,
    album: Album,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    artwork: @Composable (String?, Modifier) -> Unit,
    onShowArtist: ((String) -> Unit)?,
    downloadedTileActions: DownloadedTileActions,
) = LibraryAlbumTile(album, onClick = onOpen, onPlay = onPlay, onShuffle = onShuffle, modifier = modifier,
    content = { id, m -> artwork(id, m) }, onArtistClick = onShowArtist, onRemove = downloadedTileActions.onRemove)

/** A downloaded playlist's tile: its cover, name and how many of its tracks are here. */
@Composable
internal fun downloadedPlaylistGridTile(
    playlist: Playlist,
    progress: DownloadProgress,
    open: () -> Unit,
    play: () -> Unit,
    shuffle: () -> Unit,
    artwork: @Composable (String?, Modifier) -> Unit,
) {
    val colors = DesktopThemeColors.colors
    Column(Modifier.fillMaxWidth().tileClickable(open)) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(AppShapes.medium)).background(colors.elevated)) {
            artwork(playlist.coverArtId, Modifier.fillMaxSize())
        }
        Text(playlist.name, style = AppTypography.titleSmall, color = colors.textPrimary, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        val here = when (progress) { DownloadProgress.Complete -> "all here"; is DownloadProgress.Partial -> "${(progress.fraction * 100).toInt()}% here"; DownloadProgress.None -> "none here" }
        Text("${playlist.songCount ?: 0} tracks · $here", style = AppTypography.bodySmall, color = colors.textSecondary, maxLines = 1)
    }
}
