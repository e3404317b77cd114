/*
 * Renders one full-width row that shows the active genre filter: a tinted label icon beside the
 * genre name and, only when the strip allows toggling, a pill-styled text that runs the strip's
 * toggle callback when pressed. Spacing, colors and text style come from Dimens, the theme colors
 * and AppTypography, and a trailing weighted spacer keeps the content packed at the start.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress

/**
 * Genre filter indicator row: a label icon with the genre name, plus an
 * optional clickable toggle pill when [GenreFilterStrip.canToggle] is set.
 */
@Composable
public fun GenreFilterBar(item: GenreFilterStrip, modifier: Modifier = Modifier) {
    // Colors are read once from the current theme, so the icon, the name and the pill share one
    // palette.
    val colors = DesktopThemeColors.colors
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.rowSpacing),
    ) {
        // The inner row groups the icon and the name with a 4dp gap, tighter than the outer row
        // spacing.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The icon is decorative, so contentDescription is null and the genre text beside it
            // carries the meaning.
            Icon(
                Icons.AutoMirrored.Filled.Label,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = colors.textSecondary,
            )
            // A long genre name is cut to one line with an ellipsis, so the row keeps a
            // single-line height.
            Text(
                item.genre,
                color = colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = AppTypography.labelStyle.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        if (item.canToggle) {
            // Clip comes first so the background and the border follow the rounded 6dp shape, and
            // the border uses the accent at 35% alpha so it stays lighter than the text.
            Text(
                item.toggleLabel,
                color = colors.resolvedAccentSolid,
                maxLines = 1,
                style = AppTypography.labelStyle.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(colors.focused)
                    .border(
                        1.dp,
                        colors.resolvedAccentSolid.copy(alpha = 0.35f),
                        RoundedCornerShape(6.dp),
                    )
                    .onPress(item.onToggle)
                    .padding(horizontal = Dimens.chipPaddingHorizontal, vertical = 3.dp),
            )
        }
        // The weighted spacer takes the remaining width, keeping the name and the pill at the
        // start of the row.
        Spacer(Modifier.weight(1f))
    }
}
