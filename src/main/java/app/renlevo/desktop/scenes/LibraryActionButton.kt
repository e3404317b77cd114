package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.tileClickable

/**
 * A header button of a library scene: its icon and [label] (the label after the icon when
 * [iconFirst], else before it; only the icon, with the label as its description, when [iconOnly]),
 * filled with the accent while [selected].
 */
@Composable
fun libraryActionButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    iconFirst: Boolean = false,
    iconOnly: Boolean = false,
    selected: Boolean = false,
) {
    val colors = DesktopThemeColors.colors
    val ink = if (selected) colors.onAccent else colors.textPrimary
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(if (selected) colors.accentSolid else colors.inputBackground)
            .tileClickable(onClick).padding(horizontal = if (iconOnly) 8.dp else 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val text = @Composable { if (!iconOnly) Text(label, color = ink, style = AppTypography.labelSmall) }
        if (!iconFirst) text()
        Icon(icon, if (iconOnly) label else null, Modifier.size(16.dp), tint = ink)
        if (iconFirst) text()
    }
}
