/*
 * Draws two parts of a listening-stats screen in Compose: one section shows server play totals as
 * side-by-side top lists under a title, with a caption below, and one small row shows a spinner
 * labelled as updating. Both read theme colors from DesktopThemeColors on each composition and
 * keep no state of their own, so the caller decides when each one appears.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.stats.ServerPlayStats
import app.renlevo.android.api.stats.nonEmptySections
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.data.StatEntry

/**
 * Stacks the title, the row of lists and the caption, with sectionGap used both as top padding and
 * as the space between children.
 */
@Composable
internal fun ServerPlayStatsSection(stats: ServerPlayStats) {
    val colors = DesktopThemeColors.getColors()
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = Dimens.Spacing.sectionGap),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.sectionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Most played on your server",
            color = colors.textPrimary,
            style = AppTypography.sectionTitle,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.columnGap),
            verticalAlignment = Alignment.Top,
        ) {
            // Each (title, items) pair returned becomes one column with weight 1f, so the pairs
            // split the row width evenly; with three pairs, each gets a third.
            stats.nonEmptySections("Top Artists", "Top Albums", "Top Tracks").forEach { (title, items) ->
                TopList(
                    title = title,
                    entries = items.map { StatEntry(it.name, it.subtitle, it.plays) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Text(
            "Counted by your server for your account, over your whole history. The server keeps a total for each item, not the time of each play, so the listening clock and the heatmap come from Last.fm only, and the period switch does not apply here.",
            color = colors.textTertiary,
            style = AppTypography.caption,
        )
    }
}

@Composable
internal fun UpdatingYourStats() {
    val colors = DesktopThemeColors.getColors()
    Row(
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No progress value is passed, so the indicator spins without end rather than showing a
        // fraction done.
        CircularProgressIndicator(
            modifier = Modifier.size(12.dp),
            color = colors.accentSolid,
            strokeWidth = 1.5.dp,
        )
        Text("Updating your stats", color = colors.textSecondary, style = AppTypography.caption)
    }
}
