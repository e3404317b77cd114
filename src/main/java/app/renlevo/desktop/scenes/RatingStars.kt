/*
 * Renders a five-star rating control that reports the clicked star number through onRatingChange,
 * or 0 when cleared. A hover source on the whole row chooses between the compact unrated label and
 * the star set. Per-star hover sources write a shared preview value that overrides the committed
 * rating while the pointer is over a star. Losing row hover resets that preview.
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
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.onPress
import kotlin.math.max

/**
 * Unrated state shows an outlined star until hovered; rated state shows filled stars.
 */
@Composable
fun RatingStars(
    rating: Int,
    onRatingChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    starSize: Dp = 18.dp
) {
    val colors = DesktopThemeColors.getColors()
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Null means no preview; otherwise it holds the number of the star under the pointer.
    var starHoverRating by remember { mutableStateOf<Int?>(null) }
    // Resets the preview once the pointer leaves the whole row, so the stars fall back to the
    // committed rating.
    LaunchedEffect(isHovered) {
        if (!isHovered) starHoverRating = null
    }
    val ratingModifier = modifier.hoverable(
        interactionSource = interactionSource
    )
    Row(
        modifier = ratingModifier,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isHovered || rating > 0) {
            for (star in 1..5) {
                // When the row is not hovered, only stars up to the rating are drawn. For example,
                // rating 3 shows three filled stars and hides stars 4 and 5. While the row is
                // hovered, all five appear so a higher value can be picked.
                if (!isHovered && star > rating) continue
                val starInteractionSource = remember { MutableInteractionSource() }
                val isStarHovered by starInteractionSource.collectIsHoveredAsState()
                // Preview the hovered star; leaving a star clears its preview
                LaunchedEffect(isStarHovered) {
                    // Moving from star 4 to star 2 sets the preview to 2. If star 4's unhover runs
                    // afterwards, takeIf keeps 2 because it differs from 4.
                    starHoverRating = if (isStarHovered) star else starHoverRating?.takeIf { it != star }
                }
                // The preview wins over the rating. With rating 2 and the pointer on star 4, stars
                // 1 to 4 are filled.
                val displayRating = starHoverRating ?: rating
                val isFilled = star <= displayRating
                Icon(
                    imageVector = if (isFilled) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = "Rate $star",
                    tint = if (isFilled) colors.resolvedAccentSolid else colors.textTertiary,
                    modifier = Modifier
                        .size(starSize)
                        .hoverable(interactionSource = starInteractionSource)
                        .onPress { onRatingChange(star) }
                )
            }
            // Show clear button when hovered and has a rating
            if (rating > 0 && isHovered) {
                // The clear icon is 2.dp smaller than the stars and passes 0 to onRatingChange.
                Tooltip(text = "Clear rating") {
                    Icon(
                        imageVector = Icons.Filled.Cancel,
                        contentDescription = "Clear rating",
                        tint = colors.textTertiary,
                        modifier = Modifier
                            .padding(start = 2.dp)
                            .size(starSize - 2.dp)
                            .onPress { onRatingChange(0) }
                    )
                }
            }
        } else {
            // This star has no press handler. Hovering the row switches to the five clickable
            // stars.
            Icon(
                imageVector = Icons.Filled.StarBorder,
                contentDescription = "Not rated",
                tint = colors.textTertiary,
                modifier = Modifier.size(starSize)
            )
            // Font size tracks the star size minus 2 but never drops below 10. A star size of
            // 18.dp gives 16sp, and 10.dp gives 10sp.
            Text(
                text = "Rate",
                color = colors.textTertiary,
                style = AppTypography.Caption.copy(fontSize = max(starSize.value - 2f, 10f).sp)
            )
        }
    }
}
