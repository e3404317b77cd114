package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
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
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rockbox.RockboxAlbumItem
import app.renlevo.desktop.rockbox.RockboxLibraryScanner
import java.io.File

// Track list of one album folder on the device, with a link back to the album list.
@Composable
private fun RockboxAlbumDrill(
    album: RockboxAlbumItem,
    onBack: () -> Unit,
    onFileClick: (File, String) -> Unit,
    onIndexClick: ((Int) -> Unit)? = null,
) {
    val colors = DesktopThemeColors.getColors()
    // Listed once per album, not on every recomposition. listFiles() returns null when the folder
    // is missing or unreadable, which falls back to an empty list. Extensions are matched in lower
    // case, "._" files are dropped, and names are sorted case-sensitively, so "B.mp3" comes before
    // "a.mp3".
    val files = remember(album) {
        album.folder.listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in RockboxLibraryScanner.getAudioExtensions() }
            ?.filter { !it.name.startsWith("._") }
            ?.sortedBy { it.name }
            ?: emptyList()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .padding(horizontal = Dimens.horizontal(), vertical = Dimens.vertical()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The padding comes after onPress, so the padded area around the label also responds
            // to a press.
            Text(
                "‹ Albums",
                color = colors.accentSolid,
                style = AppTypography.Body,
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.Small))
                    .onPress(onBack)
                    .padding(horizontal = Dimens.vertical(), vertical = 4.dp)
            )
            // Fixed gap between the back link and the album title.
            Box(Modifier.size(Dimens.vertical()))
            Text(
                "${album.album} · ${album.artist}",
                color = colors.textPrimary,
                style = AppTypography.Body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Covers both a folder with no audio files and one that could not be read.
        if (files.isEmpty()) {
            Centered { NoDeviceContent(colors) }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = Dimens.horizontal(), vertical = Dimens.small()),
            ) {
                addDeviceRows(files, colors, onFileClick, onIndexClick)
            }
        }
    }
}
