package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.renlevo.android.model.LossyQuality
import app.renlevo.android.model.QualityLabelFactory
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors

// Moved out of QualityTierBadge.kt (which waits) for AlbumTileCaption's quality line.

@Composable
fun QualityTierLabel(quality: LossyQuality?) {
    // Null and STANDARD both render nothing.
    if (quality == null) return
    val label = when (quality) {
        LossyQuality.HI_RES -> "Hi-Res"
        LossyQuality.LOSSLESS -> "Lossless"
        LossyQuality.HIGH -> "High"
        LossyQuality.STANDARD -> return
    }
    val colors = DesktopThemeColors.getColors()
    // Lossless tiers use the accent color; the others stay muted.
    val accent: Color = if (quality.isLossless) colors.resolvedAccentSolid else colors.textTertiary
    val shape = RoundedCornerShape(3.dp)
    // The short code is only a visual form; the content description below keeps the full word.
    val displayText = if (LocalLabelVisible.current) QualityLabelFactory.instance.shortCode(quality) else label
    Text(
        text = displayText,
        modifier = Modifier
            .clip(shape)
            .background(colors.elevated)
            .background(accent.copy(alpha = 0.14f))
            .border(0.5.dp, accent.copy(alpha = 0.38f), shape)
            .padding(horizontal = 5.dp, vertical = 1.5.dp)
            // Expose the full word to screen readers even when visually shortened.
            .clearAndSetSemantics { contentDescription = label },
        style = AppTypography.textStyle().copy(
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            lineHeight = 11.sp,
        ),
        color = accent,
        // One line, never wrap.
        maxLines = 1,
        softWrap = false,
    )
}
