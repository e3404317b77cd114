package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import app.renlevo.android.model.Album

internal class AlbumGridItemContent(
    private val albums: List<Any?>,
    private val wrapper: (Any?, Any?, Any?) -> Any?,
    private val onAlbumClick: (Album) -> Any?,
    private val onAlbumPlay: (Album) -> Any?,
    private val onAlbumMore: (Album) -> Any?,
    private val artwork: @Composable (Any?, Any?) -> Any?,
    private val onSubtitleTap: (Any?) -> Any?,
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
