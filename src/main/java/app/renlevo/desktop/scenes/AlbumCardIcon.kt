package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import app.renlevo.desktop.DesktopThemeColors

/** A cover's place when there is no cover: [icon] on the tile colour. */
@Composable
fun AlbumCardIcon(icon: ImageVector, modifier: Modifier = Modifier) {
    val colors = DesktopThemeColors.colors
    // The background is chained after the caller's modifier, so any size or clip it sets also
    // bounds the fill.
    Box(modifier.background(colors.elevated), contentAlignment = Alignment.Center) {
        // fillMaxSize(0.4f) sizes the icon to 40% of the box on each side; a 160 dp box gives a 64
        // dp icon.
        Icon(icon, contentDescription = null, tint = colors.textTertiary, modifier = Modifier.fillMaxSize(0.4f))
    }
}
