/*
 * Fills the available space with a column that centres a fixed-width progress bar over a title, a
 * "done of total" counter and a width-capped subtitle, all coloured from the desktop theme
 * palette.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors

// A centred progress pane with a progress bar, a title, a counter line and a subtitle.
@Composable
internal fun ProgressPane(title: String, subtitle: String, done: Int, total: Int) {
    // The palette is read once per composition and shared by the bar and all three text lines.
    val colors = DesktopThemeColors.getColors()
    // spacedBy with CenterVertically both puts a fixed gap between the children and centres the
    // whole group vertically.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(Dimens.Spacing.pagePadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // For done=3 and total=12 the bar shows 0.25; the total check keeps 0/0 from producing
        // NaN.
        LinearProgressIndicator(
            // Fraction of work done; an empty total shows no progress.
            progress = { if (total > 0) done.toFloat() / total else 0f },
            modifier = Modifier.width(320.dp),
            color = colors.accentSolid,
            trackColor = colors.focused,
        )
        Text(text = title, color = colors.textPrimary, style = AppTypography.titleStyle())
        // Raw counts are shown even with no work, such as "0 of 0".
        Text(text = "$done of $total", color = colors.textSecondary, style = AppTypography.bodyStyle())
        // A subtitle longer than 380dp wraps instead of stretching past the 320dp bar width.
        Text(text = subtitle, color = colors.textTertiary, style = AppTypography.bodyStyle(), modifier = Modifier.widthIn(max = 380.dp))
    }
}
