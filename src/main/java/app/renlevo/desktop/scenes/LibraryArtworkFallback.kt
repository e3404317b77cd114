/*
 * Draws a placeholder for library artwork that has no image, showing the given vector icon in the
 * theme's tertiary text colour.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress

/**
 * The caller's modifier sets the size; the 40 dp icon is centered and decorative.
 */
@Composable
internal fun LibraryArtworkFallback(icon: ImageVector, modifier: Modifier) {
    // The tint is read from the current desktop theme colours on each composition rather than
    // passed in by the caller.
    val colors = DesktopThemeColors.colors
    // The box adds no background or clip of its own, so any fill, shape or border comes only from
    // the caller's modifier.
    Box(modifier, contentAlignment = Alignment.Center) {
        Icon(icon, null, modifier = Modifier.size(40.dp), tint = colors.textTertiary)
    }
}
