package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import app.renlevo.android.model.Album

internal class AlbumGridItemContent(
    private val albums: List<Any?>,
    private val wrapper: (@Composable (Album) -> Unit)?,
    private val onAlbumClick: (Album) -> Unit,
    private val onAlbumPlay: (Album) -> Unit,
    private val onAlbumMore: (Album) -> Unit,
    private val artwork: @Composable (String, Modifier) -> Unit,
    private val onSubtitleTap: (String) -> Unit,
) {
    @Composable
    fun renderItem(scope: LazyGridItemScope, index: Int) {
        // Throws ClassCastException if this element is not an Album, or IndexOutOfBoundsException
        // if index is out of range.
        val album = albums[index] as Album
        macGridTileCell {
            AlbumItemContent(
                wrapper, album, onAlbumClick, onAlbumPlay,
                onAlbumMore, artwork, onSubtitleTap,
            ).content()
        }
    }
}

/**
 * An album grid cell with three actions (the second class of this name): the album's [LibraryAlbumTile] at the
 * grid's tile width, [onPrimaryAction] on a click, [onSecondaryAction] (play) and [onTertiaryAction] (shuffle),
 * its cover drawn by [content]; [AlbumGridItemContent.renderItem] draws the cell of an index.
 */
internal fun AlbumGridItemContent(
    albums: List<Album>,
    onPrimaryAction: (Album) -> Unit,
    onSecondaryAction: (Album) -> Unit,
    onTertiaryAction: (Album) -> Unit,
    content: @Composable (String, Modifier) -> Unit
): AlbumGridItemContent = AlbumGridItemContent(albums, { album ->
        // renderItem's index must lie within albums; any other value throws IndexOutOfBoundsException before
        // anything is drawn.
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
    }, onPrimaryAction, onSecondaryAction, onTertiaryAction, content, {})

/** A grid cell that fills at [effectiveCell]'s width, as [GridTileFills] does. */
@Composable
internal fun gridTileFills(effectiveCell: Dp?, content: @Composable () -> Unit) = GridTileFills(effectiveCell, content)
