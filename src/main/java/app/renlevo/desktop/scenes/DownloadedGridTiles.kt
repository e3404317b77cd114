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

/** A downloaded album's tile: a click opens it; its menu plays, shuffles, opens or removes it, or shows its artist. */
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
) = RenleVoMenu.CapsuleButton(items = {
    buildDownloadMenu(onPlay, onShuffle, onOpen, downloadedTileActions.onRemove) +
        listOfNotNull(album.artistId?.let { id -> onShowArtist?.let { MenuEntry.Item("Show Artist") { it(id) } } })
}) {
    AlbumTile(album, modifier, onClick = onOpen, artwork = artwork)
}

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
