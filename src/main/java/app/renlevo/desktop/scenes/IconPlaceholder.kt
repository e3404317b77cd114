package app.renlevo.desktop.scenes

import app.renlevo.desktop.DesktopThemeColors
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.Dimens

@Composable
private fun LazyGridItemScope.showIncompleteMessage(colors: DesktopColors) {
    Text(
        "This list is incomplete: the server stopped answering partway through.",
        modifier = Modifier.padding(bottom = Dimens.spacingMedium),
        color = colors.mutedText,
        style = AppTypography.caption,
    )
}

private fun playArtist(onPlay: (Artist) -> Unit, artist: Artist) {
    onPlay(artist)
}

private fun openArtist(onOpen: (Artist) -> Unit, artist: Artist) {
    onOpen(artist)
}

/**
 * Only non-null callbacks get an item, in the order Play, then Open; with both null the list is
 * empty.
 */
private fun artistContextMenuItems(onPlay: ((Artist) -> Unit)?, onOpen: ((Artist) -> Unit)?, artist: Artist): List<ContextMenuItem> = buildList {
    if (onPlay != null) {
        val item = ContextMenuItem("Play") { playArtist(onPlay, artist) }
        add(item)
    }
    if (onOpen != null) {
        val item = ContextMenuItem("Open Artist") { openArtist(onOpen, artist) }
        add(item)
    }
}

private fun playArtistIfPresent(onPlay: ((Artist) -> Unit)?, artist: Artist) {
    if (onPlay != null) {
        onPlay(artist)
    }
}

private fun openArtistIfPresent(onOpen: ((Artist) -> Unit)?, artist: Artist) {
    if (onOpen != null) {
        onOpen(artist)
    }
}

@Composable
private fun ArtistCardWithActions(
    artist: Artist,
    onOpen: ((Artist) -> Unit)?,
    onPlay: ((Artist) -> Unit)?,
    coverArt: @Composable (String?, Modifier) -> Unit,
) {
    // Keyed on the callback and the artist so the card gets the same lambda across recompositions;
    // a null callback turns the click into a no-op.
    val onClick = remember(onOpen, artist) { { openArtistIfPresent(onOpen, artist) } }
    val onPlayClick = remember(onPlay, artist) { { playArtistIfPresent(onPlay, artist) } }
    ArtistCardContent(artist, { id, m -> coverArt(id, m) }, { onClick() }, { onPlayClick() }, emptySet(), DesktopThemeColors.colors)
}

@Composable
private fun ArtistCellContent(
    artist: Artist,
    onOpen: ((Artist) -> Unit)?,
    onPlay: ((Artist) -> Unit)?,
    coverArt: @Composable (String?, Modifier) -> Unit,
) {
    Box(modifier = Modifier.padding(bottom = Dimens.spacingMedium)) {
        macGridTileCell {
            ArtistCardWithActions(artist, onOpen, onPlay, coverArt)
        }
    }
}

@Composable
private fun LazyGridItemScope.ArtistGridItem(
    artists: List<Artist>,
    onPlay: ((Artist) -> Unit)?,
    onOpen: ((Artist) -> Unit)?,
    coverArt: @Composable (String?, Modifier) -> Unit,
    index: Int,
) {
    // The index must lie within the list, or this throws IndexOutOfBoundsException.
    val artist = artists[index]
    // The remembered value is a function, so the item list is built only when the menu opens; the
    // keys must cover every captured value, or a stale callback would run.
    val menuItems = remember(onPlay, artist, onOpen) { { artistContextMenuItems(onPlay, onOpen, artist) } }
    ContextMenuArea(menuItems) {
        ArtistCellContent(artist, onOpen, onPlay, coverArt)
    }
}

private fun playAlbum(onPlay: (Album) -> Unit, album: Album) {
    onPlay(album)
}

private fun shuffleAlbum(onShuffle: (Album) -> Unit, album: Album) {
    onShuffle(album)
}

private fun openAlbum(onOpen: (Album) -> Unit, album: Album) {
    onOpen(album)
}

/**
 * Items appear in the order Play, Shuffle, Open, each only when its callback is non-null; with all
 * three null the list is empty.
 */
private fun albumContextMenuItems(onPlay: ((Album) -> Unit)?, onShuffle: ((Album) -> Unit)?, onOpen: ((Album) -> Unit)?, album: Album): List<ContextMenuItem> = buildList {
    if (onPlay != null) {
        val item = ContextMenuItem("Play") { playAlbum(onPlay, album) }
        add(item)
    }
    if (onShuffle != null) {
        val item = ContextMenuItem("Shuffle") { shuffleAlbum(onShuffle, album) }
        add(item)
    }
    if (onOpen != null) {
        val item = ContextMenuItem("Open Album") { openAlbum(onOpen, album) }
        add(item)
    }
}

private fun playAlbumIfPresent(onPlay: ((Album) -> Unit)?, album: Album) {
    if (onPlay != null) {
        onPlay(album)
    }
}

private fun shuffleAlbumIfPresent(onShuffle: ((Album) -> Unit)?, album: Album) {
    if (onShuffle != null) {
        onShuffle(album)
    }
}

private fun openAlbumIfPresent(onOpen: ((Album) -> Unit)?, album: Album) {
    if (onOpen != null) {
        onOpen(album)
    }
}

@Composable
private fun AlbumCardWithActions(
    album: Album,
    onPlay: ((Album) -> Unit)?,
    onShuffle: ((Album) -> Unit)?,
    onOpen: ((Album) -> Unit)?,
    coverArt: @Composable (String?, Modifier) -> Unit,
) {
    // Each click gets a non-null lambda even when its callback is null, in which case the click
    // does nothing.
    val onPlayClick = remember(onPlay, album) { { playAlbumIfPresent(onPlay, album) } }
    val onShuffleClick = remember(onShuffle, album) { { shuffleAlbumIfPresent(onShuffle, album) } }
    val onOpenClick = remember(onOpen, album) { { openAlbumIfPresent(onOpen, album) } }
    AlbumTile(album, onClick = onOpenClick, onPlay = onPlayClick, onMore = onShuffleClick, artwork = coverArt)
}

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
    Box(modifier = Modifier.padding(bottom = Dimens.spacingMedium), contentAlignment = Alignment.TopStart) {
        macGridTileCell {
            AlbumCardWithActions(album, onPlay, onShuffle, onSelect) { _, modifier -> content(album, modifier) }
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
                onOpen = onSelect,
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

// Lets a grid item take up the whole row.
private fun LazyGridItemSpanScope.maxLineSpan(): GridItemSpan = GridItemSpan(maxLineSpan)
