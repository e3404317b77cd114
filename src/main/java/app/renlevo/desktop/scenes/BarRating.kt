/*
 * Draws a row holding up to five clickable rating stars, a clear icon and a heart toggle, and
 * shows each group only when its callback is non-null. Each star reports its own hover into one
 * shared hoveredStar value, and while that value is set it overrides the committed rating for
 * filling. Clicks pass through onRate as 1 to 5, or as 0 from the clear icon. Nothing is stored
 * locally, so the caller must feed the new rating and isFavorite back in.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress

/**
 * Rating bar — 5 stars + heart in one row.
 * Click a star to set rating. Hover preview shows filled stars.
 */
@Composable
internal fun BarRating(rating: Int, onRate: ((Int) -> Unit)?, isFavorite: Boolean, onFavoriteClick: (() -> Unit)?) {
    val colors = DesktopThemeColors.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.rowGap())
    ) {
        if (onRate != null) {
            // Holds the number of the star under the pointer, or null when no star is hovered; all
            // five stars read and write it.
            var hoveredStar by remember { mutableStateOf<Int?>(null) }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // The loop always runs exactly five times, so the remember calls inside keep the
                // same position on every recomposition.
                for (i in 1..5) {
                    val interactionSource = remember { MutableInteractionSource() }
                    val isHovered by interactionSource.collectIsHoveredAsState()
                    LaunchedEffect(isHovered) {
                        // Unhovering clears the value only if it still points at this star. Moving
                        // the pointer from star 2 to star 3 can set 3 before star 2 reports its
                        // exit. Star 2 then sees 3, not 2, and keeps it, so the preview does not
                        // flicker to empty.
                        hoveredStar = if (isHovered) i else hoveredStar?.takeIf { it != i }
                    }
                    // Hover wins over the stored rating: with rating 4 and star 2 hovered, only
                    // stars 1–2 fill.
                    val display = hoveredStar ?: rating
                    val isFilled = i <= display
                    val starIcon = if (isFilled) Icons.Filled.Star else Icons.Filled.StarBorder
                    val starDesc = "Rate $i"
                    val starTint = if (isFilled) colors.resolvedAccentSolid else colors.textTertiary
                    val starSize = IconPadding
                    val starModifier = Modifier.size(starSize).hoverable(interactionSource = interactionSource)
                    Icon(
                        imageVector = starIcon,
                        contentDescription = starDesc,
                        modifier = starModifier.onPress { onRate(i) },
                        tint = starTint
                    )
                }
                // Clear button appears when there's a rating
                if (rating > 0) {
                    val clearTint = colors.textTertiary
                    // Two dp smaller than a star, at 12.dp, with a 2.dp gap before it.
                    val clearModifier = Modifier.padding(start = 2.dp).size(IconPadding - 2.dp)
                    Icon(
                        imageVector = Icons.Filled.Cancel,
                        contentDescription = "Clear rating",
                        modifier = clearModifier.onPress { onRate(0) },
                        tint = clearTint
                    )
                }
            }
        }
        if (onFavoriteClick != null) {
            val heartIcon = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
            val heartDesc = if (isFavorite) "Unfavorite" else "Favorite"
            // The tint follows isFavorite as passed in, so it changes only after the caller
            // updates that flag.
            val heartTint = if (isFavorite) colors.accentSolid else colors.textTertiary
            val heartSize = 14.dp
            Icon(
                imageVector = heartIcon,
                contentDescription = heartDesc,
                modifier = Modifier.size(heartSize).onPress(onFavoriteClick),
                tint = heartTint
            )
        }
    }
}

// Size of a rating star
private val IconPadding = 14.dp
