package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.LocalHiddenFromCursor
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rockboxDragSource
import app.renlevo.desktop.songTitle

/**
 * One full-width row for a downloaded track; onClick fires on press only when the item is not
 * hidden.
 */
@Composable
private fun DownloadRow(item: DownloadedItem, onClick: () -> Unit) {
    val colors = DesktopTheme.colors
    // Rows whose id is in this set are dimmed and ignore clicks.
    val hidden = LocalHiddenFromCursor.current.contains(item.itemId)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (hidden) 0.4f else 1f)
            .clip(RoundedCornerShape(AppShapes.cardRadius))
            // The row is a drag source keyed with the nb.track: prefix.
            .rockboxDragSource("nb.track:", item.itemId, item.title, item.artist)
            .onPress { if (!hidden) onClick() }
            .padding(horizontal = Dimens.screenPadding, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Leading slot: a fixed 20dp box holding either a download glyph or, when the
        // track no longer exists on the server, a warning with a tooltip.
        Box(Modifier.width(20.dp), contentAlignment = Alignment.Center) {
            // Both branches sit in the same fixed-width slot, so titles line up across rows.
            if (item.missingOnServer) {
                Tooltip("No longer on the server") { NoLongerOnServerIcon(colors) }
            } else {
                Icon(Icons.Filled.ArrowCircleDown, null, Modifier.size(14.dp), tint = colors.accentSolid)
            }
        }
        // Row measures the unweighted slot and album first, so this column takes the remaining
        // width and a long title truncates to one line instead of pushing the album out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // Title as an annotated string built by the shared songTitle() helper.
            Text(
                text = songTitle(item.title, colors.textPrimary, AppTypography.body.fontSize),
                color = colors.textPrimary,
                maxLines = 1,
                style = AppTypography.body
            )
            // Artist subtitle under the title (album shows on the trailing column).
            item.artist?.takeIf { it.isNotBlank() }?.let {
                // Blank artists are skipped like null, so no empty second line appears.
                Text(it, color = colors.textSecondary, maxLines = 1, style = AppTypography.caption)
            }
        }
        // A null or blank album emits nothing, which keeps an empty trailing gap out of the row;
        // the 160dp cap bounds how much it takes from the title column.
        item.album?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = colors.textTertiary, maxLines = 1,
                style = AppTypography.caption,
                modifier = Modifier.widthIn(max = 160.dp))
        }
    }
}
