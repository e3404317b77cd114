/*
 * Renders a statistics card: a title, then either a placeholder caption when there are no entries,
 * or one row per entry showing its rank, name, optional subtitle, a thin bar scaled against the
 * first entry's play count, and the formatted play count. Colours come from the desktop theme, and
 * spacing, shapes and type styles come from the app's shared constants.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.data.StatEntry

// A titled card that lists ranked entries with a proportional bar and a play count.
@Composable
internal fun TopList(title: String, entries: List<StatEntry>, modifier: Modifier = Modifier) {
    val colors = DesktopThemeColors.getColors()
    // Clipping before the background rounds the filled area, and padding after the background
    // keeps the content inside the coloured card rather than adding an outer margin.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(AppShapes.small))
            .background(colors.elevated)
            .padding(Dimens.large),
        verticalArrangement = Arrangement.spacedBy(Dimens.small),
    ) {
        Text(title, color = colors.textPrimary, style = AppTypography.title)
        // Branching on emptiness first means entries.first() below is only reached when at least
        // one entry exists.
        if (entries.isEmpty()) {
            Text("Nothing here for this period.", color = colors.textTertiary, style = AppTypography.caption)
        } else {
            // The first entry's plays set the scale, so the list is expected to arrive ranked
            // highest first. coerceAtLeast(1) keeps the division below from dividing by zero, so
            // an all-zero list draws zero-width bars. For example, with a top count of 40, an
            // entry with 10 plays gets a bar a quarter of the column's width.
            val max = entries.first().plays.coerceAtLeast(1)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                entries.forEachIndexed { i, e ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Dimens.small),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The rank is 1-based and sits in a fixed 20dp end-aligned column, so
                        // names line up whether the rank has one digit or two.
                        Text(
                            "${i + 1}",
                            modifier = Modifier.width(20.dp),
                            color = colors.textTertiary, style = AppTypography.caption,
                            textAlign = TextAlign.End,
                        )
                        // weight(1f) gives this column all width left after the rank and count.
                        // The bar's fraction is measured against that width.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(1.dp),
                        ) {
                            Text(
                                e.name, color = colors.textPrimary, style = AppTypography.body,
                                maxLines = 1,
                            )
                            // The subtitle line is only drawn for entries whose subtitle is not
                            // null.
                            e.subtitle?.let {
                                Text(
                                    it, color = colors.textTertiary, style = AppTypography.caption,
                                    maxLines = 1,
                                )
                            }
                            // Proportional bar.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(e.plays / max.toFloat())
                                    .height(3.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(colors.accentSolid.copy(alpha = 0.85f)),
                            )
                        }
                        // The count takes its natural width at the row's end, which shrinks the
                        // weighted column rather than wrapping.
                        Text(
                            NumberFormatter.format(e.plays),
                            color = colors.textSecondary, style = AppTypography.caption,
                        )
                    }
                }
            }
        }
    }
}
