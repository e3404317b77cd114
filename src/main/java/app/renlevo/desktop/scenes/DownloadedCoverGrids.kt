/*
 * Renders downloaded albums and playlists as lazy cover grids, with one tile per DownloadsSection,
 * keyed by the section's key. Each tile turns its section's items into play, shuffle, open and
 * remove callbacks. Remove never runs directly: it is handed to confirmRemove, which decides
 * whether to call it. Playlist tiles also get a capsule menu from buildDownloadMenu and a progress
 * value from playlistsMap.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.DownloadProgress
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.AppTypography

/**
 * Each callback may be null, and the album tiles built below then treat the matching action as
 * doing nothing.
 */
@Composable
fun DownloadedAlbumGrid(
    albums: List<DownloadsSection>,
    artwork: @Composable (String?, Modifier) -> Unit,
    onAlbumClick: ((DownloadsSection) -> Unit)?,
    onPlay: ((List<DownloadedItem>) -> Unit)?,
    onShuffle: ((List<DownloadedItem>) -> Unit)?,
    onRemoveItems: ((List<DownloadedItem>) -> Unit)?,
    confirmRemove: (() -> Unit) -> Unit,
    onShowArtist: ((String) -> Unit)? = null,
) {
    DownloadsCoverGrid {
        albumGridItems(
            albums = albums,
            artwork = artwork,
            onAlbumClick = onAlbumClick,
            onPlay = onPlay,
            onShuffle = onShuffle,
            onRemoveItems = onRemoveItems,
            confirmRemove = confirmRemove,
            onShowArtist = onShowArtist,
        )
    }
}

@Composable
fun DownloadedPlaylistGrid(
    list: List<DownloadsSection>,
    playlistsMap: Map<String, List<String>>,
    artwork: @Composable (String?, Modifier) -> Unit,
    onPlaylistClick: ((DownloadsSection) -> Unit)?,
    onPlay: ((List<DownloadedItem>) -> Unit)?,
    onShuffle: ((List<DownloadedItem>) -> Unit)?,
    onRemoveItems: ((String, List<DownloadedItem>) -> Unit)?,
    confirmRemove: (() -> Unit) -> Unit,
) {
    // Read here and passed into the grid builder as a plain value.
    val colors = DesktopThemeColors.colors

    DownloadsCoverGrid {
        playlistGridItems(
            list = list,
            colors = colors,
            onPlaylistClick = onPlaylistClick,
            onPlay = onPlay,
            onShuffle = onShuffle,
            onRemoveItems = onRemoveItems,
            confirmRemove = confirmRemove,
            playlistsMap = playlistsMap,
            artwork = artwork,
        )
    }
}

private fun LazyGridScope.albumGridItems(
    albums: List<DownloadsSection>,
    artwork: @Composable (String?, Modifier) -> Unit,
    onAlbumClick: ((DownloadsSection) -> Unit)?,
    onPlay: ((List<DownloadedItem>) -> Unit)?,
    onShuffle: ((List<DownloadedItem>) -> Unit)?,
    onRemoveItems: ((List<DownloadedItem>) -> Unit)?,
    confirmRemove: (() -> Unit) -> Unit,
    onShowArtist: ((String) -> Unit)?,
) {
    // The "album-tile-" prefix keeps these keys apart from playlist keys. Lazy grids need each key
    // to be unique, so two sections with the same key would fail.
    items(albums, key = { "album-tile-${it.key}" }) { album ->
        val parsed = remember(album) { DownloadGrouper.buildAlbum(album.key, album.items) }
        // Only sections with a source id can be opened.
        val onOpen: () -> Unit = { onAlbumClick?.takeIf { album.opensTo != null }?.invoke(album) }
        // The same tile width sizes both the cell and the tile inside it.
        GridTileCell(gridTileWidth(libraryAlbumTileSpec)) {
            // When onRemoveItems is null, onRemove is null too. Otherwise it asks confirmRemove
            // and passes it a closure that removes this album's items. Dragging is only allowed
            // when DownloadGrouper finds album info in the items.
            LibraryAlbumTile(
                modifier = Modifier.constrainWidth(gridTileWidth(libraryAlbumTileSpec)),
                album = parsed,
                onOpen = onOpen,
                onPlay = { onPlay?.invoke(album.items) },
                onShuffle = { onShuffle?.invoke(album.items) },
                artwork = artwork,
                onShowArtist = onShowArtist,
                downloadedTileActions = DownloadedTileActions(
                    canDrag = DownloadGrouper.hasAlbumInfo(album.items),
                    onRemove = onRemoveItems?.let { remove -> { confirmRemove { remove(album.items) } } },
                ),
            )
        }
    }
}

private fun LazyGridScope.playlistGridItems(
    list: List<DownloadsSection>,
    colors: DesktopColors,
    onPlaylistClick: ((DownloadsSection) -> Unit)?,
    onPlay: ((List<DownloadedItem>) -> Unit)?,
    onShuffle: ((List<DownloadedItem>) -> Unit)?,
    onRemoveItems: ((String, List<DownloadedItem>) -> Unit)?,
    confirmRemove: (() -> Unit) -> Unit,
    playlistsMap: Map<String, List<String>>,
    artwork: @Composable (String?, Modifier) -> Unit,
) {
    // An empty list gets one full-width message spanning every column, and the items call below
    // then adds no tiles.
    if (list.isEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                "No playlist downloads yet. Use the Download button on a playlist to group its tracks here.",
                color = colors.textSecondary,
                style = AppTypography.bodyText,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            )
        }
    }
    // The playlist is rebuilt from the section only when that section changes.
    items(list, key = { "playlist-tile-${it.key}" }) { pl ->
        val playlist = remember(pl) { DownloadGrouper.playlistFrom(pl) }
        // Only sections with a source id can be opened.
        val open: () -> Unit = { onPlaylistClick?.takeIf { pl.opensTo != null }?.invoke(pl) }
        val play: () -> Unit = { onPlay?.invoke(pl.items) }
        val shuffle: () -> Unit = { onShuffle?.invoke(pl.items) }
        // Removal is keyed by the parsed playlist's id, not the section key, and goes through
        // confirmRemove first.
        val remove: (() -> Unit)? = onRemoveItems?.let { removeItems ->
            { confirmRemove { removeItems(playlist.id, pl.items) } }
        }
        // The menu is built lazily when the capsule opens. The tile inside it reuses the same
        // play, shuffle and open lambdas.
        RenleVoMenu.CapsuleButton(items = { buildDownloadMenu(play = play, shuffle = shuffle, open = open, remove = remove) }) {
            CoverGridCell {
                // Progress compares downloaded items with the playlist's track list looked up by
                // id. With 3 items and 5 ids the result is of(3, 5). If the id is not in the map,
                // it falls back to of(3, 3).
                downloadedPlaylistGridTile(
                    playlist = playlist,
                    progress = DownloadProgress.of(pl.items.size, playlistsMap[playlist.id]?.size ?: pl.items.size),
                    open = open,
                    play = play,
                    shuffle = shuffle,
                    artwork = artwork,
                )
            }
        }
    }
}

/**
 * The list starts with Play, Shuffle and Open, always in that order.
 */
fun buildDownloadMenu(
    play: () -> Unit,
    shuffle: () -> Unit,
    open: () -> Unit,
    remove: (() -> Unit)?,
): List<MenuEntry> = buildList {
    add(MenuEntry.Item("Play", onClick = play))
    add(MenuEntry.Item("Shuffle", onClick = shuffle))
    add(MenuEntry.Item("Open", onClick = open))
    // A divider and the remove entry are added only when removal is available, so the menu never
    // shows an entry that does nothing.
    if (remove != null) {
        add(MenuEntry.Divider)
        add(MenuEntry.Item("Remove Download", onClick = remove))
    }
}
