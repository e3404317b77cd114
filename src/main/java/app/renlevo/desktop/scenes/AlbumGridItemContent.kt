package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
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
