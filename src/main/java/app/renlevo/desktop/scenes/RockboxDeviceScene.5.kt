package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

/** A count shown next to its label. */
@Composable
private fun StatChip(value: Int, label: String) {
    val colors = DesktopThemeColors.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.xs),
    ) {
        Text(value.toString(), color = colors.resolvedAccentSolid, style = AppTypography.valueStyle().copy(fontWeight = FontWeight.SemiBold))
        Text(label, color = colors.textTertiary, style = AppTypography.labelStyle())
    }
}


/**
 * Fills all space the parent allows and centres the content. The lg padding keeps wide content off
 * the edges.
 */
@Composable
private fun Centered(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().padding(Dimens.Spacing.lg), contentAlignment = Alignment.Center) { content() }
}


@Composable
private fun RockboxBackLink(onClick: () -> Unit) {
    val colors = DesktopThemeColors.colors
    val style = AppTypography.linkStyle()
    // The chip's rounded clip is applied before onPress, so everything after it, including the
    // padding, draws inside that shape. Padding comes after onPress, so the pressable area
    // includes the padding and not only the text.
    Text(
        "‹ Settings",
        color = colors.resolvedAccentSolid,
        style = style,
        modifier = Modifier.clip(RoundedCornerShape(AppShapes.Shapes.small))
            .onPress(onClick)
            .padding(horizontal = Dimens.Spacing.sm, vertical = 4.dp),
    )
}
