/*
 * Draws a small rounded label in a streaming service's fill and ink colors and places it over a
 * parent box with a soft shadow. SourceBadgeOverlay positions and shadows the badge, then
 * delegates drawing to SourceBadge. Both draw nothing when the service is null or LocalShowArtwork
 * is false.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.renlevo.android.model.StreamingService
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.LocalShowArtwork
import app.renlevo.desktop.system.DesktopTextScaleReset

/**
 * Every dimension scales with size; at the default 15.dp the corner radius is 3.45dp, the
 * horizontal padding 4.5dp and the font 9sp. Height is fixed to size, while width follows the
 * label.
 */
@Composable
fun SourceBadge(service: StreamingService?, size: Dp = 15.dp) {
    if (service == null) return
    if (!LocalShowArtwork.current) return
    // clearAndSetSemantics hides the label text from accessibility services and announces the
    // service's display name instead.
    Box(
        Modifier
            .height(size)
            .background(Color(service.fill), RoundedCornerShape(size * 0.23f))
            .padding(horizontal = size * 0.3f)
            .clearAndSetSemantics { contentDescription = service.displayName },
        contentAlignment = Alignment.Center,
    ) {
        // The badge text ignores the global text scale and stays
        // proportional to the badge size.
        DesktopTextScaleReset {
            // No wrapping and one line keep the label on a single row, so a longer label widens
            // the badge rather than growing it taller.
            Text(
                service.badgeLabel,
                style = AppTypography.baseStyle().copy(
                    fontSize = (size.value * 0.6f).sp, fontWeight = FontWeight.Bold
                ),
                color = Color(service.ink),
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

/** Places a [SourceBadge] at the bottom start, or bottom center when [centered], of the enclosing box. */
@Composable
fun BoxScope.SourceBadgeOverlay(
    service: StreamingService?,
    size: Dp = 15.dp,
    centered: Boolean = false
) {
    // These checks repeat SourceBadge's own, so no aligned, shadowed wrapper is laid out when the
    // badge would be empty.
    if (service == null) return
    if (!LocalShowArtwork.current) return
    // The shadow uses the same corner ratio as the badge, so it follows the badge's outline.
    Box(
        modifier = Modifier
            .align(if (centered) Alignment.BottomCenter else Alignment.BottomStart)
            .padding(if (centered) 4.dp else 6.dp)
            .shadow(
                elevation = 2.dp,
                shape = RoundedCornerShape(size * 0.23f),
                ambientColor = Color.Black.copy(alpha = 0.35f),
                spotColor = Color.Black.copy(alpha = 0.35f)
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Passing size through keeps the badge's shape equal to the shadow's shape.
        SourceBadge(service, size)
    }
}
