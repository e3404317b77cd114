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

@Composable
private fun ActionButton(
    icon: ImageVector,
    label: String,
    active: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = DesktopThemeColors.colors
    val fg = if (active) colors.onAccent else colors.textPrimary
    // Clip comes before background so the fill keeps the rounded corners, and padding comes after
    // onPress so presses on the padding count. The accent fill needs both enabled and active, so a
    // disabled active button looks inactive and gets no press handler.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(AppShapes.buttonRadius))
            .background(if (enabled && active) colors.accentSolid else colors.focused)
            .then(if (enabled) Modifier.onPress(onClick) else Modifier)
            .padding(horizontal = Dimens.Spacing.buttonHorizontal, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.iconGap)
    ) {
        // The label names the action, so the icon has no description; when disabled, icon and
        // label both switch from fg to textTertiary.
        Icon(icon, null, Modifier.size(16.dp), tint = if (enabled) fg else colors.textTertiary)
        Text(
            label,
            style = AppTypography.actionLabel,
            color = if (enabled) fg else colors.textTertiary
        )
    }
}

@Composable
private fun Chip(text: String) {
    val colors = DesktopThemeColors.colors
    Box(
        modifier = Modifier.clip(RoundedCornerShape(AppShapes.chipRadius))
            .background(colors.focused)
            .padding(horizontal = Dimens.Spacing.chipHorizontal, vertical = 3.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text,
            style = AppTypography.chipLabel,
            color = colors.textSecondary
        )
    }
}

/**
 * The caller's modifier sets the size; the 40 dp icon is centered and decorative.
 */
@Composable
internal fun LibraryArtworkFallback(icon: ImageVector, modifier: Modifier) {
    val colors = DesktopThemeColors.colors
    Box(modifier, contentAlignment = Alignment.Center) {
        Icon(icon, null, modifier = Modifier.size(40.dp), tint = colors.textTertiary)
    }
}
