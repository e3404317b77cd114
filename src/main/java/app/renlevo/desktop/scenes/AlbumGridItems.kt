/*
 * Renders one album tile in a lazy grid. The album at the given index becomes a SceneGlyphTile
 * inside macGridTileCell, with its name, a subtitle from MusicFormatter, its cover art id, and
 * artwork from gridTileArtworkSlot given 320 and the injected slot. A tile click goes to onClick
 * and a play press goes to onSelect.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.LocalSummaryStyle
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album

class AlbumGridItems(
    private val albums: List<Album>,
    private val artworkSlot: @Composable (String, Modifier) -> Unit,
    private val onSelect: (Album) -> Unit,
    private val onClick: (Album) -> Unit,
) {
    @Composable
    fun renderAlbumGridItem(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        // i must be a valid index into albums, or List.get throws IndexOutOfBoundsException.
        val album = albums[i]

        macGridTileCell {
            SceneGlyphTile(
                vector = Icons.Filled.Album,
                title = album.name,
                secondaryText = MusicFormatter.albumSubtitle(album),
                artworkUrl = album.coverArtId,
                artwork = gridTileArtworkSlot(320, artworkSlot),
                detailLevel = LocalSummaryStyle.current,
                round = false,
                onClick = { onClick(album) },
                onPlay = { onSelect(album) },
                album = album,
            )
        }
    }
}
