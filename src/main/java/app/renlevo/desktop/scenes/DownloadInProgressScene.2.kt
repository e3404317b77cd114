package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

// Stat tile and text action used by the download scene.

// Rounded tile with an icon, a value and a label stacked in a centered column.
@Composable
private fun Stat(vector: ImageVector, value: String, label: String, modifier: Modifier = Modifier) {
    val colors = DesktopThemeColors.getColors()
    // Clip comes before background so the fill takes the rounded corners, and padding comes after
    // it so the fill also covers the padded area.
    Column(
        modifier = modifier.clip(RoundedCornerShape(AppShapes.Shapes.cornerRadius()))
            .background(colors.elevated)
            .padding(vertical = Dimens.Spacing.tilePadding()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The null content description marks the icon as decorative for accessibility services;
        // the value and label texts carry the meaning.
        Icon(vector, null, Modifier.size(16.dp), tint = colors.resolvedAccentSolid)
        Text(value, color = colors.textPrimary, style = AppTypography.Typography.valueStyle())
        Text(label, color = colors.textTertiary, style = AppTypography.Typography.labelStyle())
    }
}

// Accent-colored text that runs onClick when pressed.
@Composable
private fun TextAction(text: String, onClick: () -> Unit) {
    val colors = DesktopThemeColors.getColors()
    // Since onPress comes before padding, the horizontal padding falls inside the pressable area.
    Box(
        modifier = Modifier.onPress(onClick).padding(horizontal = Dimens.Spacing.actionPadding()), contentAlignment = Alignment.TopStart
    ) { Text(text, color = colors.resolvedAccentSolid, style = AppTypography.Typography.labelStyle()) }
}
