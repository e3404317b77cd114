package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album

/** Album grid item body for the desktop artist screen. */
internal class AlbumItemContent(
    private val albumContent: (@Composable (Album) -> Unit)?,
    private val album: Album,
    private val onClick: (Album) -> Unit,
    private val onPlay: (Album) -> Unit,
    private val onMore: (Album) -> Unit,
    private val coverContent: @Composable (String, Modifier) -> Unit,
    private val onArtistClick: (String) -> Unit,
) {
    @Composable
    fun content() {
        // A custom album body replaces the default tile entirely, so the click, play and more
        // callbacks are then not used.
        if (albumContent != null) {
            albumContent.invoke(album)
        } else {
            // Each callback is bound to this album.
            AlbumTile(
                album = album,
                onClick = { onClick(album) },
                onPlay = { onPlay(album) },
                onMore = { onMore(album) },
                coverContent = coverContent,
                onArtistClick = onArtistClick,
            )
        }
    }
}
