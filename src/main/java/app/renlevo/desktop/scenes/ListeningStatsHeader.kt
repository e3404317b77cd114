/*
 * Draws a rounded, elevated card that shows the total play count and, when one is known, the peak
 * listening hour, each as a large value over a small secondary caption.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.data.ListeningStats

@Composable
internal fun StatHeader(stats: ListeningStats) {
    // The theme palette is read once so that both columns and the card background use the same
    // colors.
    val c = DesktopThemeColors.colors
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.card))
            .background(c.elevated)
            .padding(Dimens.Padding),
        horizontalArrangement = Arrangement.spacedBy(Dimens.Gap),
        verticalAlignment = Alignment.Top,
    ) {
        // The plays column is always drawn, even when the total is zero.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(NumberFormatter.format(stats.totalPlays), color = c.textPrimary, style = AppTypography.bodyLarge)
            Text("plays", color = c.textSecondary, style = AppTypography.labelSmall)
        }
        // When peakHour is null this column is left out entirely, so the card holds only the plays
        // column and no empty space is reserved for the missing one.
        stats.peakHour?.let { hour ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The hour is passed unchanged to ListeningStatsCalculator.formatHour, which
                // decides how it reads on screen.
                Text(ListeningStatsCalculator.formatHour(hour), color = c.textPrimary, style = AppTypography.bodyLarge)
                Text("peak hour", color = c.textSecondary, style = AppTypography.labelSmall)
            }
        }
    }
}
