/*
 * Builds parts of a Compose Desktop screen that shows a Rockbox device's contents: album grid
 * cells with a right-click menu, plus helpers that turn device entries into track lists for
 * playback or pass delete requests on. addGridDevices emits one cell per album index, and
 * gridDeviceItem looks the album up, remembers a menu builder and wraps deviceRowContent in a
 * ContextMenuArea. Each menu entry goes through a small helper: Play scans the album folder
 * through RockboxTracks.instance and starts at track 0, Open hands the album to onOpen, and Delete
 * sends the folder path, the album name and true. The playback helpers also use
 * RockboxTracks.instance to load tracks before calling onPlay.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxDeviceContents
import app.renlevo.desktop.rockbox.RockboxPlaylistItem
import app.renlevo.desktop.rockbox.RockboxTracks

/**
 * Emits one lazy-list item per element of list and gives deviceRowItem that element's index along
 * with the whole list and the callbacks, so an empty list emits nothing.
 */
private fun LazyListScope.addDeviceRows(
    list: List<Any>,
    colors: DesktopColors,
    onPlay: (List<Any>, Int) -> Unit,
    onOpen: (RockboxAlbumItem) -> Unit,
) {
    items(count = list.size) { i ->
        deviceRowItem(list, colors, onPlay, onOpen, i)
    }
}

/** Tab placeholder. */
@Composable
private fun tabEmptyState(colors: DesktopColors) {
    Text(
        text = "Nothing here yet.", color = colors.textTertiary,
        style = AppTypography.typography.emptyState
    )
}

/**
 * Passes the album's tracks to [onPlay], starting at the first one.
 */
private fun invokeWithInfo(
    onPlay: ((List<Any>, Int) -> Unit)?,
    album: RockboxAlbumItem
) {
    // When onPlay is null, the Play entry does nothing and the album folder is never scanned.
    if (onPlay != null) {
        val scanned = RockboxTracks.instance.scanFolder(album)
        onPlay(scanned, 0)
    }
}

private fun invokeSelect(onOpen: (RockboxAlbumItem) -> Unit, album: RockboxAlbumItem) {
    onOpen(album)
}

private fun invokeRemove(
    onDelete: (String, String, Boolean) -> Unit,
    album: RockboxAlbumItem
) {
    // The third argument is the folder flag, so this always asks for the album's whole folder path
    // to be deleted, with the album name as its label.
    onDelete(album.folder.path, album.album, true)
}

/** Play / open / delete from device menu items. */
private fun buildContextMenu(
    onPlay: ((List<Any>, Int) -> Unit)?,
    album: RockboxAlbumItem,
    onOpen: (RockboxAlbumItem) -> Unit,
    onDelete: (String, String, Boolean) -> Unit,
): List<ContextMenuItem> {
    val item: ContextMenuItem = ContextMenuItem("Play") { invokeWithInfo(onPlay, album) }
    val item2: ContextMenuItem = ContextMenuItem("Open") { invokeSelect(onOpen, album) }
    val item3: ContextMenuItem = ContextMenuItem("Delete from device") { invokeRemove(onDelete, album) }
    // The list order sets the menu order: Play, Open, Delete from device.
    return listOf(item, item2, item3)
}

/** An album cell: clickable artwork over title/artist text. */
@Composable
private fun deviceRowContent(
    onOpen: (RockboxAlbumItem) -> Unit,
    colors: DesktopColors,
    album: RockboxAlbumItem,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(Dimens.spacing.medium),
        horizontalAlignment = Alignment.Start
    ) {
        // The artwork box fills the cell width at a fixed 150 dp height, and clip comes before
        // background so the elevated fill is drawn with rounded corners.
        val clickable = Modifier.fillMaxWidth().height(150.dp)
        val clipped = clickable.clip(RoundedCornerShape(AppShapes.shapes.medium))
        val worn = clipped.background(colors.elevated)
        val pressed = worn.onPress { onOpen(album) }
        val boxModifier = pressed
        val alignment = Alignment.Center
        Box(
            modifier = boxModifier,
            contentAlignment = alignment
        ) {
            folderBadge(album.folder)
        }
        // Title and artist are each limited to one line with an ellipsis, so long names do not
        // make one cell taller than its neighbours.
        Text(
            text = album.album,
            color = colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = AppTypography.typography.title
        )
        Text(
            text = album.artist,
            color = colors.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = AppTypography.typography.subtitle
        )
    }
}

@Composable
private fun LazyGridItemScope.gridDeviceItem(
    contents: RockboxDeviceContents,
    onPlay: ((List<Any>, Int) -> Unit)?,
    onOpen: (RockboxAlbumItem) -> Unit,
    onDelete: (String, String, Boolean) -> Unit,
    colors: DesktopColors,
    index: Int,
) {
    // The index must lie within contents.albums, since it comes from the item count set in
    // addGridDevices.
    val album = contents.albums[index]
    // The builder lambda is remembered with onPlay, album, onOpen and onDelete as keys, so
    // ContextMenuArea keeps the same function across recompositions until one of them changes. The
    // items are rebuilt each time the area calls it.
    val cached: Function0<List<ContextMenuItem>> = remember(onPlay, album, onOpen, onDelete) {
        { buildContextMenu(onPlay, album, onOpen, onDelete) }
    }
    ContextMenuArea(
        items = cached
    ) {
        deviceRowContent(onOpen, colors, album)
    }
}

internal fun LazyGridScope.addGridDevices(
    contents: RockboxDeviceContents,
    onPlay: ((List<Any>, Int) -> Unit)?,
    onOpen: (RockboxAlbumItem) -> Unit,
    onDelete: (String, String, Boolean) -> Unit,
    colors: DesktopColors,
) {
    // One grid cell per album, identified only by its position, so an empty album list gives an
    // empty grid.
    items(count = contents.albums.size) { i: Int ->
        gridDeviceItem(contents, onPlay, onOpen, onDelete, colors, i)
    }
}

/**
 * The whole song list is converted with tracksFromEntries and the index is passed on unchanged, so
 * it must match the clicked song's position in the converted list.
 */
private fun invokeAtIndex(onPlay: (List<Any>, Int) -> Unit, contents: RockboxDeviceContents, index: Int) {
    val ts: RockboxTracks = RockboxTracks.instance
    val songs = contents.songs
    val loaded = ts.tracksFromEntries(songs)
    onPlay(loaded, index)
}

private fun notifyIfNotEmpty(
    playlist: RockboxPlaylistItem,
    device: RockboxDevice,
    onPlay: (List<Any>, Int) -> Unit
) {
    val songs = RockboxTracks.instance.loadPlaylist(playlist, device)
    // An empty playlist never reaches onPlay, so playback is not started with nothing to play.
    if (!songs.isEmpty()) {
        val list = songs
        onPlay(list, 0)
    }
}

/** Placeholder shown when there are no rows. */
@Composable
private fun simpleRowsEmptyState(colors: DesktopColors) {
    Text(
        text = "Nothing here yet.", color = colors.textTertiary,
        style = AppTypography.typography.emptyState
    )
}

/**
 * Unlike the album menu, the folder flag comes from the row itself, so a row can delete either a
 * single entry or a folder at its deleteTarget path.
 */
private fun invokeWithTriple(onDelete: (String, String, Boolean) -> Unit, row: RockboxRow) {
    val deleteTarget = row.deleteTarget.path
    val title = row.title
    val isFolder = row.deleteIsFolder
    onDelete(deleteTarget, title, isFolder)
}
