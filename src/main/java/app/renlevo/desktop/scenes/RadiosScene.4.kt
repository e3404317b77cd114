/*
 * Draws one clickable radio station row: a fixed-width leading icon slot, the station name and
 * stream address, an optional favorite star, and a play arrow that brightens on hover. One
 * interaction source feeds both the row's hover tracking and the arrow's tint, and a press
 * anywhere on the row calls onClick. A custom icon is drawn only when both a label and an icon
 * lambda are given; otherwise the antenna icon is shown.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.RadioStation
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.LocalFittedArtworkSlot
import app.renlevo.desktop.localShowLabels
import app.renlevo.desktop.onPress
import app.renlevo.desktop.rememberFittedArtworkSlot

@Composable
private fun RadioRow(
    station: RadioStation,
    onClick: () -> Unit,
    iconLabel: String? = null,
    icon: (@Composable (String, Modifier) -> Unit)? = null,
    favorite: Boolean = false,
) {
    val colors = DesktopTheme.colors
    // remember keeps the same source across recompositions, so the collected hover state is not
    // reset each time the row redraws.
    val rowInteraction = remember { MutableInteractionSource() }
    val hovered by rowInteraction.collectIsHoveredAsState()
    // Padding is added after these modifiers, so the 4dp vertical padding lies inside the hover
    // and press area.
    val clickable = Modifier
        .fillMaxWidth()
        .hoverable(rowInteraction)
        .onPress(onClick)
    Row(
        modifier = clickable.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.rowGap),
    ) {
        // A fixed 28dp slot keeps the text column aligned the same way whether a custom icon or
        // the antenna is drawn.
        Box(
            modifier = Modifier.width(28.dp),
            contentAlignment = Alignment.Center,
        ) {
            // If either the label or the lambda is null, the row uses the antenna icon.
            if (iconLabel != null && icon != null) {
                val slot = rememberFittedArtworkSlot()
                // The caller's label setting is read before the provider below forces
                // localShowLabels to true. RadioIcon gets that original value as wantLabels, while
                // content inside the provider sees labels turned on.
                val wantLabels = localShowLabels.current
                CompositionLocalProvider(
                    localShowLabels provides true,
                    LocalFittedArtworkSlot provides slot,
                ) {
                    RadioIcon(icon, iconLabel, slot, wantLabels)
                }
            } else {
                Icon(
                    imageVector = Icons.Filled.SettingsInputAntenna,
                    contentDescription = "Play ${station.name}",
                    modifier = Modifier.size(18.dp),
                    tint = colors.accent,
                )
            }
        }
        // weight(1f) gives the text all leftover width, so long names and addresses shrink to one
        // line with an ellipsis.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                text = station.name,
                style = AppTypography.titleStyle,
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = station.streamUrl,
                style = AppTypography.captionStyle,
                color = colors.textTertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The star shows only for favorites, and the weighted text column keeps the play arrow at
        // the row's end either way.
        if (favorite) {
            Icon(
                imageVector = Icons.Filled.Star,
                contentDescription = "Favorite",
                modifier = Modifier.size(13.dp),
                tint = colors.highlight,
            )
        }
        // The arrow has no content description. Its alpha is 1 when hovered and 0.55 otherwise.
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier
                .padding(Dimens.inset)
                .size(16.dp),
            tint = colors.accent.copy(alpha = if (hovered) 1f else 0.55f),
        )
    }
}
