/*
 * Renders one song entry as a column, with the title on top and a row beneath it for the artist
 * and an addedBy label built by ListenTogetherMessages.addedByLabel. Each text is held to one
 * line, and the lower two appear only when their values are non-null.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors

@Composable
fun SongRow(title: String, artist: String?, addedBy: String?) {
    // Colors are fetched once here and shared by every Text below.
    val colors = DesktopThemeColors.getColors()
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = title,
            color = colors.textPrimary,
            style = AppTypography.typography.titleStyle().copy(fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Items sit 6 dp apart, and when both artist and addedBy are null the row is still placed
        // but holds nothing.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,) {
            // A null artist emits no Text, so the addedBy label moves to the row's start with no
            // leading gap.
            artist?.let {
                Text(
                    text = it,
                    color = colors.textTertiary,
                    style = AppTypography.typography.subtitleStyle(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            addedBy?.let {
                val displayLabel = ListenTogetherMessages.addedByLabel(it)
                // Unlike the title and artist, this Text sets no ellipsis overflow, so text past
                // one line is clipped instead.
                Text(
                    text = displayLabel,
                    color = colors.accentSolid,
                    style = AppTypography.typography.subtitleStyle(),
                    maxLines = 1,
                )
            }
        }
    }
}
