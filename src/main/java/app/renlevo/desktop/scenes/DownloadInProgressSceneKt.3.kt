package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.data.DownloadHistory
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.onPress

/**
 * Fixed colours that do not come from AppTheme.colors, so theme changes leave them unchanged.
 */
private val accentColor = Color(0xFF34C759)

private val failedColor = Color(0xFFFF9500)

@Composable
private fun HistoryRow(
    entry: DownloadHistory.Entry,
    tag: String?,
    coverArt: @Composable (String, Modifier) -> Unit,
    nowMs: Long,
    onRetry: () -> Unit,
) {
    val colors = AppTheme.colors

    // Top alignment keeps the cover and retry icon level with the title as the text column grows
    // with optional lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.card))
            .background(colors.elevated)
            .padding(Dimens.contentPadding),
        horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .drawWithDefaultContent()
                .clip(RoundedCornerShape(AppShapes.small))
                .background(colors.focused),
        ) {
            coverArt(entry.coverArt, Modifier.fillMaxSize())
        }

        // Weight 1f gives this column all remaining width, so a long title ellipsizes instead of
        // pushing the retry icon off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = entry.title,
                color = colors.textPrimary,
                style = AppTypography.body,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Decorative only; the following "Download" text carries the meaning.
                Icon(
                    imageVector = Icons.Filled.ArrowCircleDown,
                    contentDescription = null,
                    tint = colors.textSecondary,
                    modifier = Modifier.size(11.dp),
                )
                Text(
                    text = "Download",
                    color = colors.textSecondary,
                    style = AppTypography.caption,
                )
                Text(
                    text = "·",
                    color = colors.textTertiary,
                    style = AppTypography.caption,
                )
                Text(
                    text = entry.describeStatus(),
                    color = when (entry.outcome) {
                        DownloadHistory.Outcome.COMPLETED -> accentColor
                        DownloadHistory.Outcome.FAILED -> failedColor
                        DownloadHistory.Outcome.CANCELED -> colors.textTertiary
                    },
                    style = AppTypography.caption,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // Has no maxLines, so a long failure message wraps onto several lines.
            entry.lastFailure?.let {
                Text(
                    text = it,
                    color = failedColor,
                    style = AppTypography.caption,
                )
            }

            // The caller passes nowMs, so rows given the same value are measured against one
            // instant.
            Text(
                text = RelativeTimeFormatter.formatTimeAgo(entry.finishedAtMs, nowMs),
                color = colors.textTertiary,
                style = AppTypography.caption,
            )

            tag?.let {
                Text(
                    text = it,
                    color = colors.resolvedAccentSolid,
                    style = AppTypography.caption,
                )
            }
        }

        // No space is reserved when retry is unavailable, so the text column widens.
        if (entry.hasRetryTracks) {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "Retry ${entry.title}",
                tint = colors.resolvedAccentSolid,
                modifier = Modifier
                    .size(16.dp)
                    .onPress(onClick = onRetry),
            )
        }
    }
}
