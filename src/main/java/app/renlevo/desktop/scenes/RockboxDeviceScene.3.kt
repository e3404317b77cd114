package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun RockboxLocalCover(file: File) {
    val colors = DesktopThemeColors.colors
    // First existing cover image in the folder, if any.
    val coverFile = remember(file) {
        // Names are tried in this order, so cover.jpg is used over folder.png when both exist.
        listOf("cover.jpg", "cover.png", "folder.jpg", "folder.png", "cover.jpeg")
            .map { File(file, it) }
            .firstOrNull { it.exists() }
    }
    // Keyed on coverFile, so a different file restarts the load. It starts at null, so the icon
    // shows until decoding finishes.
    val bitmap by produceState<ImageBitmap?>(null, coverFile) {
        // The file read runs on the IO dispatcher to keep disk access off the UI thread.
        // coverBytes is null when no cover file exists.
        val coverBytes = coverFile?.let { f -> withContext(Dispatchers.IO) { f.readBytes() } }
        value = decodeBitmap(coverBytes)
    }
    // bitmap is a delegated property, which Kotlin cannot smart-cast, hence the !! below.
    if (bitmap != null) {
        Image(
            bitmap = bitmap!!,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    } else {
        // Shown while loading and whenever no bitmap was produced.
        Icon(
            imageVector = Icons.Filled.MusicNote,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = colors.textTertiary
        )
    }
}

@Composable
private fun HeaderAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    val colors = DesktopThemeColors.colors
    // clip comes before background so the fill is rounded, and padding comes after onPress so the
    // padded area also takes presses.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.s))
            .background(colors.focused)
            .onPress(onClick)
            .padding(horizontal = Dimens.Spacing.horizontalPadding, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap)
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(14.dp), tint = colors.textSecondary)
        Text(label, color = colors.textSecondary, style = AppTypography.actionLabel)
    }
}
