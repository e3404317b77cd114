/*
 * Compose UI for browsing a Rockbox device by category: albums in an adaptive grid, artists, songs
 * and playlists as text rows, and a folder browser that walks the file tree under the device's
 * mount folder. tabContent picks the view from the BrowseCategory and turns each delete press into
 * an onOpenFile call carrying the file, its display name and whether it is a folder. Play actions
 * build track lists through RockboxTracks and hand them to onPlayTracks with a start index. The
 * folder browser keeps the current folder in one MutableState, which the Up button and directory
 * presses write and the listing reads. RockboxDeleteConfirm is a separate dialog that launches the
 * actual delete.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import app.renlevo.desktop.rockbox.DesktopRatingSync
import app.renlevo.desktop.rockbox.RockboxTracks
import app.renlevo.desktop.rockbox.RockboxPlaylistItem
import app.renlevo.desktop.rockbox.RockboxDevice
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Track
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import app.renlevo.desktop.rockbox.RockboxDeviceContents
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.onPress
import androidx.compose.foundation.layout.fillMaxWidth
import app.renlevo.desktop.DesktopColors
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState

// Asks before deleting a file or folder from a Rockbox device.
@Composable
internal fun RockboxDeleteConfirm(
    file: File,
    name: String,
    isFolder: Boolean,
    device: RockboxDevice,
    ratingSync: DesktopRatingSync?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This scope belongs to the dialog's composition and is cancelled when the dialog leaves
    // composition, so the launched delete job is cancelled along with it.
    val scope = rememberCoroutineScope()
    // The folder warning is shown only when isFolder is true, because a folder delete removes
    // every track inside it.
    ConfirmDialog(
        title = "Delete \"$name\" from this player?",
        text = if (isFolder) "This removes the whole folder and every track in it from the device. It cannot be undone. Your library on the server is not touched."
        else "This removes the file from the device. It cannot be undone. Your library on the server is not touched.",
        confirmLabel = "Delete",
        onConfirm = {
            // The delete and the prune of the folders it emptied run on the IO dispatcher; onConfirm (the rescan) follows.
            scope.launch { deleteFilesInBackground(file, isFolder, device, ratingSync, onConfirm) }
        },
        onDismiss = onDismiss,
    )
}


/**
 * Stateless holder for the per-category tab composables and the summary formatter.
 */
object RockboxDeviceTabs {
    /** Shows the device contents for the selected browse category. */
    @Composable
    internal fun tabContent(
        category: BrowseCategory,
        contents: RockboxDeviceContents,
        device: RockboxDevice?,
        onPlayTracks: ((List<Track>, Int) -> Unit)?,
        onOpenAlbum: ((RockboxAlbumItem) -> Unit)?,
        onOpenFile: (File, String, Boolean) -> Unit,
        refreshKey: Int,
    ) {
        val colors = DesktopThemeColors.colors
        // Each category builds its own view. DIRECTORIES draws nothing when device is null,
        // because the browser needs the mount folder as its root.
        when (category) {
            BrowseCategory.ALBUMS -> {
                // An empty album list shows a centred message instead of an empty grid.
                if (contents.albums.isEmpty()) {
                    Centered { albumsEmptyState(colors) }
                } else {
                    // Adaptive(168.dp) fits as many columns as the width allows, each at least
                    // 168dp wide. For example, about 700dp of usable width gives four columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(168.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(Dimens.Spacing.screenPadding()),
                        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.rowGap()),
                        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap()),
                    ) {
                        // The play callback is adapted to List<Any> and keeps only the Track
                        // items. Opening an album uses onOpenAlbum when it is set. Only when
                        // onOpenAlbum is null does it play the scanned album folder from index 0.
                        // When both callbacks are null, the press does nothing. Delete paths
                        // arrive as strings and are wrapped in File.
                        addGridDevices(
                            contents, onPlayTracks?.let { play -> { tracks: List<Any>, index: Int -> play(tracks.filterIsInstance<Track>(), index) } },
                            { album -> onOpenAlbum?.invoke(album) ?: onPlayTracks?.invoke(RockboxTracks.scanFolder(album), 0) },
                            { path, name, isFolder -> onOpenFile(File(path), name, isFolder) }, colors,
                        )
                    }
                }
            }
            BrowseCategory.ARTISTS -> {
                // Artist rows point at the artist folder with the folder flag set, so a delete
                // removes the whole folder. They have no play action, so pressing the title does
                // nothing.
                val rows = contents.artists.map { artist ->
                    RockboxRow(
                        artist.name,
                        formatAlbumTrackSummary(artist.albumCount, artist.trackCount),
                        artist.folder,
                        true,
                    )
                }
                simpleRows(rows, onOpenFile)
            }
            BrowseCategory.SONGS -> {
                // Each song row keeps its index into contents.songs. Pressing it rebuilds the
                // track list from all songs and starts at that index, so the queue is the full
                // list rather than the single song.
                val rows = contents.songs.mapIndexed { index, song ->
                    RockboxRow(
                        song.title,
                        song.subtitle,
                        song.file,
                        false,
                        onPlayTracks?.let { play -> { playSongAt(play, contents, index) } },
                    )
                }
                simpleRows(rows, onOpenFile)
            }
            BrowseCategory.PLAYLISTS -> {
                // Playlists always start at track 0. With no device the play action is a no-op,
                // because loadPlaylist needs the device.
                val rows = contents.playlists.map { playlist ->
                    RockboxRow(
                        playlist.name,
                        "Playlist",
                        playlist.file,
                        false,
                        onPlayTracks?.let { play -> { playPlaylist(playlist, device, play) } },
                    )
                }
                simpleRows(rows, onOpenFile)
            }
            BrowseCategory.DIRECTORIES -> {
                device?.let { directoriesBrowser(it, onOpenFile, refreshKey) }
            }
        }
    }

    /**
     * The singular form is used only for exactly 1, so 0 reads "0 albums". %,d groups digits by
     * the default locale: (12, 1534) gives "12 albums · 1,534 tracks".
     */
    fun formatAlbumTrackSummary(albumCount: Int, trackCount: Int): String {
        val albums = if (albumCount == 1) "1 album" else "%,d albums".format(albumCount)
        val tracks = if (trackCount == 1) "1 track" else "%,d tracks".format(trackCount)
        return "$albums · $tracks"
    }

    @Composable
    private fun simpleRows(
        items: List<RockboxRow>,
        onFile: (File, String, Boolean) -> Unit,
    ) {
        val colors = DesktopThemeColors.colors
        // The early return keeps an empty list from being composed under the message.
        if (items.isEmpty()) {
            Centered { simpleRowsEmptyState(colors) }
            return
        }
        // Every row, whether or not it has a play action, reports its own delete target, title and
        // folder flag.
        SimpleRows(items) { onFile(it.deleteTarget, it.title, it.deleteIsFolder) }
    }

    // Directory browser for a Rockbox device: an up button, the current path,
    // and the folder and file list (folders first, each sorted by name).
    @Composable
    private fun directoriesBrowser(
        device: RockboxDevice,
        onSelect: (file: File, name: String, singleMode: Boolean) -> Unit,
        refreshKey: Int,
    ) {
        val colors = DesktopThemeColors.getColors()
        // Keyed on device: a different device resets the browser to its mount folder, while
        // recompositions for the same device keep the current folder.
        val state = remember(device) { mutableStateOf(device.mountDir) }
        val currentFile = getCurrentFile(state)
        // Rebuilt only when the current directory changes or the device is read again (after a
        // delete). If listFiles returns null, for example on an unreadable directory, the list is
        // empty. Entries whose names start with "._" are skipped.
        val listState = remember(currentFile, refreshKey) {
            val dirs = getCurrentFile(state).listFiles()?.filter { !it.name.startsWith("._") }.orEmpty()
            // Sorting is case-insensitive. Entries that are neither a directory nor a regular file
            // fall out of both lists and are not shown.
            val directories = dirs.filter(File::isDirectory).sortedBy { it.name.lowercase() }
            val files = dirs.filter(File::isFile).sortedBy { it.name.lowercase() }
            directories + files
        }

        // At the mount root the Up label is greyed and gets no press handler. navigateToParent
        // also refuses to go above the mount.
        val isAtRoot = getCurrentFile(state).absolutePath == device.mountDir.absolutePath

        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.padding(
                    horizontal = Dimens.spacing.contentHorizontal(),
                    vertical = Dimens.spacing.gap(),
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Up",
                    style = AppTypography.typography.label(),
                    color = if (isAtRoot) colors.textTertiary else colors.resolvedAccentSolid,
                    modifier = Modifier
                        .then(
                            if (isAtRoot) Modifier.clip(RoundedCornerShape(AppShapes.shapes.buttonCorner()))
                            else Modifier.clip(RoundedCornerShape(AppShapes.shapes.buttonCorner())).onPress { navigateToParent(device, state) },
                        )
                        .padding(horizontal = Dimens.spacing.gap(), vertical = 4.dp),
                )
                Box(modifier = Modifier.size(Dimens.spacing.gap()))
                // The mount prefix is stripped to give a device-relative path. With mount
                // /mnt/player and current /mnt/player/Music, this shows "/Music". At the root the
                // result is empty and becomes "/".
                val relativePath = getCurrentFile(state).absolutePath.removePrefix(device.mountDir.absolutePath).ifEmpty { "/" }
                Text(
                    text = relativePath,
                    style = AppTypography.typography.caption(),
                    color = colors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    horizontal = Dimens.spacing.contentHorizontal(),
                    vertical = Dimens.spacing.listVertical(),
                ),
            ) {
                // Pressing a directory name navigates into it. Delete on any entry calls onSelect
                // with the file, its name and isDirectory as the folder flag.
                FileList(listState, colors, onSelect, state, this)
            }
        }
    }
}

@Composable
private fun SimpleRows(
    rows: List<RockboxRow>,
    onDelete: (RockboxRow) -> Unit
) {
    val colors = DesktopColors.current
    LazyColumn {
        // Rows are addressed by index into the list, so the list must not change size during
        // composition.
        items(rows.size) { index ->
            val row = rows[index]
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The text column is only clickable when the row has its own action.
                Column(row.onClick?.let { Modifier.weight(1f).onPress(it) } ?: Modifier.weight(1f)) {
                    Text(
                        row.title,
                        color = colors.textPrimary,
                        style = AppTypography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        row.subtitle,
                        color = colors.textTertiary,
                        style = AppTypography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The Delete action is present on every row, independent of whether the row has a
                // play action.
                Text(
                    "Delete",
                    Modifier.clip(RoundedCornerShape(AppShapes.medium))
                        .onPress { onDelete(row) }
                        .padding(horizontal = Dimens.spacingSm, vertical = 2.dp),
                    color = colors.destructive,
                    style = AppTypography.bodySmall
                )
            }
        }
    }
}

// One row per entry: a [dir]/[file] marker, the name (directories open on press) and a delete action.
private fun LazyListScope.directoryEntries(
    files: List<File>,
    colors: DesktopColors,
    action: (Any?, File, Any?) -> Unit,
    selectedDirectory: MutableState<File>,
) {
    // Each entry is read by index from the list built in directoriesBrowser.
    items(files.size) { index ->
        val file = files[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (file.isDirectory) "[dir]" else "[file]",
                color = if (file.isDirectory) colors.accent else colors.textSecondary,
                style = AppTypography.caption,
            )
            Box(Modifier.size(Dimens.spacingSmall))
            Text(
                file.name,
                modifier = Modifier.weight(1f).let {
                    // Only directories get a press handler on the name. Pressing one writes it
                    // into the shared state, which changes currentFile and rebuilds the listing.
                    if (file.isDirectory) it.onPress { selectFile(file, selectedDirectory) } else it
                },
                color = colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.body,
            )
            // invokeWithFile fills the two unused action slots with null, so only the file reaches
            // the callback.
            Text(
                "Delete",
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.cornerSmall))
                    .onPress { invokeWithFile(action, file) }
                    .padding(horizontal = Dimens.spacingSmall, vertical = 2.dp),
                color = colors.danger,
                style = AppTypography.caption,
            )
        }
    }
}

@Composable
private fun albumsEmptyState(colors: DesktopColors) {
    Text("No albums on this player yet", color = colors.textTertiary, style = AppTypography.body)
}

@Composable
private fun simpleRowsEmptyState(colors: DesktopColors) {
    Text("Nothing here yet", color = colors.textTertiary, style = AppTypography.body)
}

/**
 * The whole song list is converted on each press, so index must be a valid position in
 * contents.songs.
 */
private fun playSongAt(play: (List<Track>, Int) -> Unit, contents: RockboxDeviceContents, index: Int) =
    play(RockboxTracks.tracksFromEntries(contents.songs), index)

private fun playPlaylist(playlist: RockboxPlaylistItem, device: RockboxDevice?, play: (List<Track>, Int) -> Unit) {
    // A null device skips playback entirely, with no call to play.
    device?.let { play(RockboxTracks.loadPlaylist(playlist, it), 0) }
}

/**
 * Reading state.value inside composition subscribes the caller to folder changes.
 */
private fun getCurrentFile(state: MutableState<File>): File = state.value

/** Goes one folder up, never above the player's mount. */
private fun navigateToParent(device: RockboxDevice, state: MutableState<File>) {
    // A folder with no parent, such as a filesystem root, leaves the state unchanged.
    val parent = state.value.parentFile ?: return
    // The move is allowed only while the current folder differs from the mount path, so the
    // browser never rises above the mount root.
    if (state.value.absolutePath != device.mountDir.absolutePath) state.value = parent
}

/**
 * Adapts onSelect to the three-slot action used by directoryEntries. The first and third slots are
 * ignored, and the name and folder flag are taken from the file.
 */
private fun FileList(
    files: List<File>,
    colors: DesktopColors,
    onSelect: (file: File, name: String, singleMode: Boolean) -> Unit,
    state: MutableState<File>,
    scope: LazyListScope,
) = scope.directoryEntries(files, colors, { _, file, _ -> onSelect(file, file.name, file.isDirectory) }, state)

/**
 * Assigning a new folder triggers recomposition of readers of this state, which rebuilds the
 * remembered listing.
 */
private fun selectFile(file: File, state: MutableState<File>) {
    state.value = file
}

/**
 * Passes null for the two slots that FileList's action ignores.
 */
private fun invokeWithFile(action: (Any?, File, Any?) -> Unit, file: File) = action(null, file, null)
