package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Track
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxDeviceContents
import java.io.File

object ThemeInstallUi {
    /** Shows the device contents for the selected browse category. */
    @Composable
    private fun tabContent(
        category: BrowseCategory,
        contents: RockboxDeviceContents,
        device: RockboxDevice?,
        onPlayTracks: ((List<Track>, Int) -> Unit)?,
        onOpenAlbum: ((RockboxAlbumItem) -> Unit)?,
        onOpenFile: (File, String, Boolean) -> Unit,
    ) {
        val colors = DesktopThemeColors.colors
        when (category) {
            BrowseCategory.ALBUMS -> {
                // An empty album list shows the empty state instead of a blank grid.
                if (contents.albums.isEmpty()) {
                    Centered { albumsEmptyState(colors) }
                } else {
                    // Each column is at least 168dp wide, so the column count follows the window
                    // width.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(168.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(Dimens.Spacing.screenPadding()),
                        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.rowGap()),
                        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap()),
                    ) { addAlbumItems(contents, onPlayTracks, onOpenAlbum, onOpenFile, colors) }
                }
            }
            BrowseCategory.ARTISTS -> {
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
                // The index is kept so playback starts at this song within the full contents.songs
                // list rather than playing it alone. When onPlayTracks is null, rows get no play
                // action.
                val rows = contents.songs.mapIndexed { index, song ->
                    RockboxRow(
                        song.title,
                        song.artist,
                        song.file,
                        false,
                        onPlayTracks?.let { play -> { playSongAt(play, contents, index) } },
                    )
                }
                simpleRows(rows, onOpenFile)
            }
            BrowseCategory.PLAYLISTS -> {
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
                // Directories are browsed from the device itself, so the preloaded contents are
                // not used.
                directoryBrowser(device, onOpenFile)
            }
        }
    }

    fun formatAlbumTrackSummary(albumCount: Int, trackCount: Int): String {
        // %,d groups thousands using the default locale, so 1234 becomes "1,234 albums" on an
        // English system. Only exactly 1 takes the singular; 0 gives "0 albums".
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
        // Return after the empty state so an empty LazyColumn is never built.
        if (items.isEmpty()) {
            Centered { simpleRowsEmptyState(colors) }
            return
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Dimens.Spacing.screenPadding(), Dimens.Spacing.itemGap()),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) { addListItems(items, colors, onFile) }
    }

}
