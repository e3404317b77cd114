package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.renlevo.android.model.Album

class AlbumGridItemContent(
    private val albums: List<Album>,
    private val onPrimaryAction: (Album) -> Unit,
    private val onSecondaryAction: (Album) -> Unit,
    private val onTertiaryAction: (Album) -> Unit,
    private val content: @Composable (String, Modifier) -> Unit
) {
    @Composable
    fun renderItem(scope: LazyGridItemScope, index: Int) {
        // index must lie within albums; any other value throws IndexOutOfBoundsException before
        // anything is drawn.
        val album = albums[index]
        gridTileFills(
            densityTileWidth(
                largeSpacing
            )
        ) {
            // Uses the same width as gridTileFills above, so the fill and the tile constraint stay
            // in step.
            val modifier =
                Modifier.constrainWidth(
                    densityTileWidth(
                        largeSpacing
                    )
                )
            // Each lambda captures this album, so callbacks receive the item at index.
            LibraryAlbumTile(
                album,
                { onPrimaryAction(album) },
                { onSecondaryAction(album) },
                { onTertiaryAction(album) },
                content = content,
                modifier = modifier
            )
        }
    }
}
