/*
 * Draws a small bordered square holding a bold "E" for explicit content. The corner radius, border
 * width and letter size all come from badgeSize, so this one parameter scales the whole badge.
 * Screen readers get the word "Explicit" through semantics instead of the bare letter.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.renlevo.android.model.ContentRating
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.system.DesktopTextScaleReset

/**
 * Renders a subtle "E" badge when [contentRating] indicates explicit content.
 * Collapses to nothing otherwise.
 */
@Composable
fun ExplicitBadge(contentRating: ContentRating?, badgeSize: Dp = 15.dp) {
    // A null rating and a non-explicit rating both return early, so the composable emits nothing
    // at all.
    if (contentRating?.isExplicit != true) return

    val colors = DesktopThemeColors.getColors()
    // The corner radius is 23% of the side, so the default 15.dp gives about 3.45.dp.
    val corner = badgeSize * 0.23f
    // The border is one eleventh of the side but never thinner than 1.dp. At 15.dp it is about
    // 1.36.dp, and below 11.dp the 1.dp floor applies.
    Box(
        modifier = Modifier
            .size(badgeSize)
            .border(
                width = (badgeSize / 11f).coerceAtLeast(1.dp),
                color = colors.textTertiary,
                shape = RoundedCornerShape(corner)
            )
            .semantics { contentDescription = "Explicit" },
        contentAlignment = Alignment.Center
    ) {
        // Keep the "E" text out of the text scale; the box already scales via `size`.
        DesktopTextScaleReset {
            // The font size is 70% of the side, read as sp, so 15.dp gives 10.5.sp. No wrapping
            // and a single line keep the letter on one row inside the box.
            Text(
                text = "E",
                color = colors.textTertiary,
                softWrap = false,
                maxLines = 1,
                style = AppTypography.Typography.body.copy(
                    fontSize = (badgeSize.value * 0.7f).sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}
