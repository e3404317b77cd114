package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.renlevo.android.model.Album
import app.renlevo.android.model.FavoriteIds

/**
 * Binds one album to the shared callbacks, so none of the tile's actions needs an album argument.
 */
private class AlbumItemContent(
    private val onPlay: ((Album) -> Unit)?,
    private val onPlayNext: ((Album) -> Unit)?,
    private val onAddToQueue: ((Album) -> Unit)?,
    private val favoriteIds: FavoriteIds,
    private val album: Album,
    private val onAddToPlaylist: ((Album) -> Unit)?,
    private val onShare: ((Album) -> Unit)?,
    private val onShowArtist: ((Album) -> Unit)?,
    private val onDownload: ((Album) -> Unit)?,
    private val isEnabled: (Album) -> Boolean,
    private val onIndexSelected: ((Album, Int) -> Unit)?,
    private val onOpen: (Album) -> Unit,
    private val onFavorite: (Album) -> Unit,
    private val onShowLastFm: (Album) -> Unit,
    private val onCopyLink: (String) -> Unit,
    private val artworkContent: @Composable (String, Modifier) -> Unit,
    private val onArtistClick: (String) -> Unit,
) {
    @Composable
    fun renderItem() {
        LibraryAlbumTile(
            album = album,
            onClick = { onOpen(album) },
            onFavorite = { onFavorite(album) },
            onLastFm = { onShowLastFm(album) },
            onPlay = onPlay?.let { { it(album) } },
            onPlayNext = onPlayNext?.let { { it(album) } },
            onAddToQueue = onAddToQueue?.let { { it(album) } },
            isFavorite = favoriteIds.isFavorite(album.id, album.isStarred),
            onAddToPlaylist = onAddToPlaylist?.let { { it(album) } },
            onShare = onShare?.let { { it(album) } },
            onShowArtist = onShowArtist?.let { { it(album) } },
            onDownload = onDownload?.let { { it(album) } },
            downloadEnabled = isEnabled(album),
            onCopyLink = onCopyLink,
            artworkContent = artworkContent,
            onArtistClick = onArtistClick,
            onIndexSelected = onIndexSelected?.let { cb -> { idx -> cb(album, idx) } },
            modifier = Modifier.constrainWidth(densityTileWidth(albumTileSpec)),
        )
    }
}
