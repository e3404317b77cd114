/*
 * Renders a 24-bar radial gauge in a Compose DrawScope, sizing everything from the canvas's
 * smaller side so the ring stays round at any aspect ratio.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import app.renlevo.desktop.DesktopColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Draws a thin circle with 24 radial bars around it, one per entry of ticks; each bar's length
// and opacity follow its value relative to maxValue.
private fun DrawScope.drawTicks(
    colors: DesktopColors,
    ticks: List<Number>,
    maxValue: Int,
) {
    val center = Offset(size.width / 2f, size.height / 2f)
    // Ring radius plus the longest bar reaches 0.46 of the smaller side, just inside the canvas
    // edge.
    val inner = size.minDimension * 0.22f
    val maxLen = size.minDimension * 0.24f
    drawCircle(
        color = colors.focused,
        radius = inner,
        center = center,
        style = Stroke(width = 1f),
    )
    repeat(24) { i ->
        val value = ticks.getOrElse(i) { 0 }.toInt().toFloat()
        val ratio = value / maxValue
        // A 3-pixel floor keeps zero-valued bars visible as stubs.
        val len = maxOf(3f, maxLen * ratio)
        val angle = ((i.toDouble() / 24.0) * 2.0 * PI)
        val x = sin(angle).toFloat()
        // Negating cosine puts bar 0 at twelve o'clock going clockwise; bar 6 is at 90° and points
        // right.
        val y = -cos(angle).toFloat()
        val start = Offset(center.x + x * inner, center.y + y * inner)
        val end = Offset(center.x + x * (inner + len), center.y + y * (inner + len))
        drawLine(
            color = colors.resolvedAccentSolid.copy(alpha = 0.25f + ratio * 0.75f),
            start = start,
            end = end,
            strokeWidth = 5f,
            cap = StrokeCap.Round,
        )
    }
}
