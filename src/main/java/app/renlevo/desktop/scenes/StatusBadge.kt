/*
 * Draws a small circular badge for a DownloadProgress value, choosing its look with a when over
 * None, Complete and Partial. Both visible cases build a shadowed, circle-clipped Box of the given
 * size and stack children inside it, so later children paint over earlier ones. Partial paints a
 * faint full track, then a progress arc sized from progress.fraction. Both end by overlaying Rim.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.DownloadProgress
import app.renlevo.desktop.DesktopThemeColors

/**
 * Cover-art badge for the downloaded state.
 *
 *  - Complete → filled dot with a check mark
 *  - Partial  → ring with a progress arc over a faint track
 *  - None     → nothing
 */
@Composable
fun DownloadedBadge(
    progress: DownloadProgress,
    size: Dp = 22.dp,
) {
    // Theme colors are read once and shared by the fill, icon tint, arc and rim.
    val colors = DesktopThemeColors.colors

    when (progress) {
        // No progress emits nothing, so no space is taken in the caller's layout.
        DownloadProgress.None -> Unit
        DownloadProgress.Complete -> {
            Box(
                modifier = Modifier
                    .size(size)
                    .shadow(3.dp, CircleShape)
                    .clip(CircleShape)
                    .background(colors.statusGood),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is about half the badge, e.g. 11.44dp at the default 22dp.
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = "Downloaded",
                    modifier = Modifier.size(size * 0.52f),
                    tint = colors.canvas,
                )
                // Placed after the icon so the rim paints on top of it.
                Rim(size, colors.canvas)
            }
        }
        is DownloadProgress.Partial -> {
            Box(
                modifier = Modifier
                    .size(size)
                    .shadow(3.dp, CircleShape)
                    .clip(CircleShape)
                    .background(colors.canvas.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                // Widths scale with size; at 22dp the stroke is 3.96dp and the gap from the edge
                // is 2.86dp.
                val strokeWidth = size * 0.18f
                val insetWidth = size * 0.13f
                val arcColor = colors.statusGood
                Canvas(modifier = Modifier.size(size)) {
                    val stroke = strokeWidth.toPx()
                    // Half the stroke is added because a stroke is centred on its path; at 22dp
                    // the inset is 4.84dp, leaving a 12.32dp arc box.
                    val inset = insetWidth.toPx() + stroke / 2f
                    val arcSize = Size(this.size.width - inset * 2f, this.size.height - inset * 2f)
                    val topLeft = Offset(inset, inset)
                    // The full track is drawn first so the progress arc covers it.
                    drawArc(
                        color = Color.White.copy(alpha = 0.22f),
                        startAngle = 0f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = stroke),
                    )
                    // Starts at -90 degrees, the top; the fraction is floored at 0.04, so a tiny
                    // value still shows a 14.4-degree sliver, while 0.5 gives 180 degrees.
                    drawArc(
                        color = arcColor,
                        startAngle = -90f,
                        sweepAngle = (progress.fraction.coerceAtLeast(0.04) * 360.0).toFloat(),
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
                // Inner rim matching Complete badge.
                Rim(size, colors.canvas)
            }
        }
    }
}

/** Thin translucent ring drawn just inside the badge edge. */
@Composable
private fun Rim(size: Dp, color: Color) {
    Canvas(modifier = Modifier.size(size)) {
        // The radius subtracts the stroke so its outer edge meets the bounds rather than being cut
        // by the clip; at 22dp it is 10.25dp.
        val stroke = 1.5.dp.toPx()
        drawCircle(
            color = color.copy(alpha = 0.55f),
            radius = (this.size.minDimension - stroke) / 2f,
            style = Stroke(width = stroke),
        )
    }
}
