package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album

// Lets a grid item take up the whole row.
private fun LazyGridItemSpanScope.maxLineSpan(): GridItemSpan = GridItemSpan(maxLineSpan)

@Composable
private fun albumContent(
    album: Album,
    onSelect: (Album) -> Unit,
    onPlay: (Album) -> Unit,
    onShuffle: (Album) -> Unit,
    content: @Composable (Album, Modifier) -> Unit,
) {
    // The bottom padding sits outside the tile, so the gap under each album is not part of the
    // tile cell.
    Box(modifier = Modifier.padding(bottom = CONTAINER_BOTTOM), contentAlignment = Alignment.TopStart) {
        macGridTileCell {
            AlbumMenuContent(
                album = album,
                onSelect = onSelect,
                onPlay = onPlay,
                onShuffle = onShuffle,
                content = content,
            )
        }
    }
}

@Composable
private fun LazyGridItemScope.albumGridItem(
    list: List<Album>,
    onPlay: (Album) -> Unit,
    onShuffle: (Album) -> Unit,
    onSelect: (Album) -> Unit,
    content: @Composable (Album, Modifier) -> Unit,
    idx: Int,
) {
    // idx must lie in list.indices; an out-of-range index throws IndexOutOfBoundsException here
    // instead of rendering an empty cell.
    val album = list[idx]
    // The menu is built lazily; only the builder is remembered.
    val menuItems = remember(onPlay, album, onShuffle, onSelect) {
        {
            // This lambda captures the callbacks and album, so each must stay a remember key;
            // dropping one would keep the menu wired to a stale value.
            albumContextMenuItems(
                onPlay = onPlay,
                onShuffle = onShuffle,
                onSelect = onSelect,
                album = album,
            )
        }
    }
    ContextMenuArea(items = menuItems) {
        albumContent(
            album = album,
            onSelect = onSelect,
            onPlay = onPlay,
            onShuffle = onShuffle,
            content = content,
        )
    }
}
