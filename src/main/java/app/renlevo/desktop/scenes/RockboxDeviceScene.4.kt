package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors

// Storage usage bar with "used" and "free of total" labels underneath.
@Composable
private fun StorageBar(
    usedGb: Double,
    availableGb: Double,
    totalGb: Double,
) {
    val c = DesktopThemeColors.getColors()
    // The bar is clamped to at least 2% so a nearly empty device still shows a sliver, and never
    // past full. For example, 0.5 of 64 GB (0.8%) draws at 2%, and 3 of 64 GB draws at about 4.7%.
    val fraction = (usedGb / totalGb).coerceIn(0.02, 1.0).toFloat()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(12.dp)
                .clip(CircleShape)
                .background(c.accentSolid.copy(alpha = 0.18f)),
        ) {
            // The filled part spans `fraction` of the track width and is drawn over the 18% alpha
            // track.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .height(12.dp)
                    .clip(CircleShape)
                    .background(c.accentSolid),
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1 makes the used label take the spare width, which pushes the free label to
            // the right edge.
            Text(
                "${formatGb(usedGb)} GB used",
                color = c.textSecondary,
                style = AppTypography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            Text(
                "${formatGb(availableGb)} GB free of ${formatGb(totalGb)} GB",
                color = c.textTertiary,
                style = AppTypography.bodySmall,
            )
        }
    }
}

/**
 * Negative values show as "0.0". Output has one decimal place in the default locale, so 12.345
 * gives "12.3".
 */
fun formatGb(value: Double): String = "%.1f".format(value.coerceAtLeast(0.0))
