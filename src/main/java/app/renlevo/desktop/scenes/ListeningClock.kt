/*
 * Draws a 24-hour radial dial of per-hour counts. Each count is scaled against the largest one,
 * and a canvas pass draws one accent tick per hour whose length grows with that share. Hour labels
 * sit on a smaller inner ring.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopTheme
import app.renlevo.desktop.DesktopThemeColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

private val cardSpacing = 24.dp
private val cardInset = 24.dp
private val clockInset = 120.dp

@Composable
internal fun ListeningClock(bins: List<Int>) {
    val colors = DesktopTheme.colors
    // Floors the divisor at 1, so an empty list or all-zero bins give every tick a fraction of 0
    // instead of dividing by zero.
    val maxValue = max(1, bins.maxOrNull() ?: 1)
    Box(modifier = Modifier.size(clockInset), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            drawTicks(colors, bins, maxValue)
        }
        // Hour labels at the quarter positions of the dial
        for (hour in listOf(0, 6, 12, 18)) {
            // Hour 0 points up and angles run clockwise: hour 6 gives π/2, so the offset is (24dp,
            // 0), placing that label right of centre.
            val angle = hour / 24.0 * 2.0 * PI
            Text(
                text = hour.toString(),
                modifier = Modifier.offset(
                    (cardInset.value * sin(angle)).dp,
                    (-cardInset.value * cos(angle)).dp
                ),
                color = colors.secondaryText,
                style = AppTypography.label
            )
        }
    }
}

private fun DrawScope.drawTicks(theme: DesktopThemeColors, bins: List<Int>, maxValue: Int) {
    val outer = size.minDimension * 0.48f
    for (hour in 0 until 24) {
        // Missing hours count as 0; with a max of 10, a bin of 5 gives 0.5.
        val fraction = bins.getOrElse(hour) { 0 } / maxValue.toFloat()
        val angle = hour / 24f * 2f * PI.toFloat()
        // Length runs from 8 px for an empty hour to 56 px for the busiest; 0.5 gives 32, so the
        // tick spans inward from the rim.
        val length = 8 + (48f * fraction)
        drawLine(
            color = theme.accent,
            start = Offset(
                center.x + sin(angle) * (outer - length),
                center.y - cos(angle) * (outer - length)
            ),
            end = Offset(
                center.x + sin(angle) * outer,
                center.y - cos(angle) * outer
            ),
            strokeWidth = 2f
        )
    }
}
