package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

// Strip listing the downloads in progress, with an optional pause/resume toggle.
@Composable
private fun DownloadingNowStrip(
    speed: Long = 0L,
    items: List<String>,
    paused: Boolean = false,
    onTogglePause: (() -> Unit)? = null,
) {
    val c = DesktopThemeColors.current()
    Column(
        Modifier.fillMaxWidth().padding(start = Dimens.spacing.l, end = Dimens.spacing.l, bottom = Dimens.spacing.m),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Paused wins over speed, so a paused strip never shows a rate. The rate is added only
            // when speed is above zero, so zero or negative speed gives the plain label.
            val sectionLabel = when {
                paused -> "Paused"
                speed > 0L -> "Downloading now  " + formatSpeed(speed)
                else -> "Downloading now"
            }
            Text(sectionLabel, color = c.textSecondary, style = AppTypography.typography.sectionTitle(), modifier = Modifier.padding(bottom = Dimens.spacing.xs))
            // Without a callback the strip has no toggle.
            if (onTogglePause != null) {
                // This weighted spacer takes the leftover width and pushes the toggle to the right
                // edge of the row.
                Box(Modifier.weight(1f))
                val toggleLabel = if (paused) "Resume" else "Pause"
                // RoundedCornerShape(50) is 50 percent, which gives pill-shaped ends.
                Text(
                    toggleLabel,
                    color = c.resolvedAccentSolid,
                    style = AppTypography.typography.action(),
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .onPress(onTogglePause)
                        .padding(horizontal = Dimens.spacing.m, vertical = 2.dp),
                )
            }
        }
        // An empty list leaves just the header row.
        items.forEach { downloadingRow(it) }
    }
}
