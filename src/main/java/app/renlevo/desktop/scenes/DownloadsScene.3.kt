package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens

// Shows at most 20 queued entries, followed by a count of the remaining ones.
@Composable
private fun UpNextStrip(list: List<String>) {
    val colors = DesktopThemeColors.getColors()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = Dimens.Spacing.horizontal,
                end = Dimens.Spacing.horizontal,
                bottom = Dimens.Spacing.small
            ),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Up next",
            style = AppTypography.Typography.heading,
            color = colors.textSecondary,
            modifier = Modifier.padding(bottom = Dimens.Spacing.medium)
        )
        // An empty list leaves only the heading.
        list.take(20).forEach { QueuedRow(it) }
        // Negative when fewer than 20 entries, hence the check below. With 23 entries, 20 rows
        // show and then "and 3 more"; with exactly 20, no trailer appears.
        val more = list.size - 20
        if (more > 0) {
            Text(
                text = if (more == 1) "and 1 more" else "and $more more",
                style = AppTypography.Typography.caption,
                color = colors.textTertiary,
                modifier = Modifier.padding(horizontal = Dimens.Spacing.small, vertical = 2.dp)
            )
        }
    }
}

@Composable
private fun QueuedRow(s: String) {
    val colors = DesktopThemeColors.getColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.Spacing.small, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.small)
    ) {
        // The icon is decorative and has no content description, so screen readers announce only
        // the title.
        Icon(
            imageVector = Icons.Filled.Schedule,
            contentDescription = null,
            tint = colors.textTertiary,
            modifier = Modifier.size(16.dp)
        )
        // The weight gives the title whatever width the icon leaves, so a long title is cut to one
        // line with an ellipsis instead of wrapping or pushing the icon out.
        Text(
            text = s,
            style = AppTypography.Typography.body,
            color = colors.textSecondary,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
