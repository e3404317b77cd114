/*
 * Renders one album: when albumContent is given it replaces the default tile entirely, otherwise a
 * LibraryAlbumTile is built whose play, enqueue and add-to-playlist callbacks each run onOpen
 * before the album action.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album

private class AlbumSection(
    private val album: Album,
    private val albumContent: (@Composable (Album) -> Unit)?,
    private val coverContent: (@Composable (coverArtId: String?, modifier: Modifier) -> Unit)?,
    private val onOpen: () -> Unit,
    private val onPrimaryAction: (Album) -> Unit,
    private val onSecondaryAction: (Album) -> Unit,
    private val onTextAction: (String) -> Unit
) {
    @Composable
    fun render() {
        if (albumContent != null) {
            albumContent(album)
            return
        }

        // Play maps to onPrimaryAction, while enqueue and add-to-playlist both map to
        // onSecondaryAction. A null coverContent falls back to SearchSceneFixedContent.albumIcon.
        LibraryAlbumTile(
            album = album,
            onPlay = {
                onOpen()
                onPrimaryAction(album)
            },
            onEnqueue = {
                onOpen()
                onSecondaryAction(album)
            },
            onAddToPlaylist = {
                onOpen()
                onSecondaryAction(album)
            },
            onTitleTextAction = onTextAction,
            coverArtContent = coverContent ?: SearchSceneFixedContent.albumIcon
        )
    }
}
