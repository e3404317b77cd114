/*
 * Draws two listening-stat charts in Compose: a row of 24 hourly bars and a weekday-by-hour heat
 * map. HourBars scales each bar against the median hour, not the peak, so one busy hour does not
 * flatten the rest. WeekdayHeatmap scales each cell's opacity against the busiest cell. Both treat
 * absent entries as zero, and the heat map's label column and axis row share DayLabelWidth so hour
 * labels sit under their cells.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors

// Width of the weekday label column, shared by the day rows and the hour axis row.
private val DayLabelWidth = 32.dp

/**
 * Renders 24 hourly bar heights.
 *
 * @param hours array with 24 items; if not 24, it's padded/truncated.
 */
@Composable
fun HourBars(hours: IntArray, modifier: Modifier = Modifier) {
    val n = 24
    // Appending 24 zeros then taking 24 pads a short array and truncates a long one, giving
    // exactly 24 bars.
    val v = (hours + IntArray(n)).take(n).toMutableList()
    // The floor of 1 keeps an all-zero input from producing a zero scale.
    val max = maxOf(1, v.maxOrNull() ?: 1)
    // Uses the upper median (index 12) as the scale; if it equals the peak it is doubled so the
    // peak sits at half height, and if it is zero the peak is used to avoid dividing by zero.
    // Example: hours 0..23 give median 12, so hour 23 gets fraction 1.92, clamped to 1.5.
    val median = (v.sorted()[n / 2]).let { if (max == it) max * 2 else if (it == 0) max else it }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Fractions are capped at 1.5, so no bar exceeds 120 dp; with median 12, a count of 6
        // gives 0.5 and 40 dp.
        v.forEachIndexed { i, count ->
            val fraction = (count.toFloat() / median).coerceIn(0f, 1.5f)
            // The outer height has a 2 dp floor so empty hours still show a sliver, while the
            // inner Spacer keeps the unfloored height.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height((80 * fraction).coerceAtLeast(2f).dp)
                    .clip(RoundedCornerShape(2.dp)),
                contentAlignment = Alignment.BottomCenter,
            ) {
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((80 * fraction).dp),
                )
            }
        }
    }
}

/**
 * Heat-map of plays by weekday x hour.
 *
 * [grid] has one row per weekday and one column per hour.
 */
@Composable
fun WeekdayHeatmap(grid: List<List<Int>>, modifier: Modifier = Modifier) {
    val colors = DesktopThemeColors.current
    val spacing = Dimens.Spacing
    // The floor of 1 keeps the division below finite when the grid is empty or all zero.
    val max = maxOf(1, grid.flatten().maxOrNull() ?: 1)

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(AppShapes.medium))
            .background(colors.elevated)
            .padding(spacing.medium),
        verticalArrangement = Arrangement.spacedBy(spacing.small),
    ) {
        Text(
            text = "When you listen",
            color = colors.textPrimary,
            style = AppTypography.label,
        )
        Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Rows come from dayNames(), so extra grid rows are ignored and missing ones draw as
            // zeros.
            for (day in ListeningStatsCalculator.dayNames().indices) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = ListeningStatsCalculator.dayNames()[day],
                        color = colors.textTertiary,
                        style = AppTypography.body,
                        modifier = Modifier.width(DayLabelWidth),
                    )
                    for (hour in 0 until 24) {
                        // getOrElse at both levels turns a short row or missing day into zero
                        // plays instead of throwing.
                        val value = grid.getOrElse(day) { emptyList() }.getOrElse(hour) { 0 }
                        val fraction = value.toFloat() / max.toFloat()
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(2.dp))
                                .background(
                                    if (fraction == 0f) {
                                        // Zero-play cells get a faint neutral tint matched to the
                                        // light or dark theme.
                                        if (colors.isDark) Color.White.copy(alpha = 0.05f) else Color.Black.copy(alpha = 0.06f)
                                    } else {
                                        // Alpha runs from 0.2 to 1.0, so even one play is visible;
                                        // with max 10, a value of 5 gives alpha 0.6.
                                        colors.accentSolid.copy(alpha = 0.2f + 0.8f * fraction)
                                    },
                                ),
                        )
                    }
                }
            }
            // Hour axis label row
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Matches the day label width so each hour label lines up over its column of
                // cells.
                Spacer(modifier = Modifier.width(DayLabelWidth).height(10.dp))
                for (h in 0 until 24) {
                    // Only hours 0, 6, 12 and 18 are labelled; the other Texts stay empty but keep
                    // their weight so spacing matches the cell rows.
                    val label = if (h % 6 == 0) h.toString() else ""
                    Text(
                        text = label,
                        color = colors.textTertiary,
                        style = AppTypography.body,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
