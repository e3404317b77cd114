/*
 * Draws a row of clickable thumbnails, one for each LyricsLayout entry, and highlights the entry
 * equal to the selected value. RightPanelStylePicker loops over the entries and gives each option
 * a selected flag and a callback that passes that entry to onSelect. It keeps no state of its own,
 * so the caller must pass the new selection back in before the highlight moves. Each option puts a
 * thumbnail and a label inside a tooltip. The thumbnail is drawn on a Canvas as a small window
 * whose queue panel is either docked at the right edge or floats as a shadowed card.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.onPress
import app.renlevo.desktop.data.LyricsLayout

/**
 * Fixed thumbnail size. Every shape inside the thumbnail is placed as a fraction of this size, so
 * changing it rescales the whole sketch.
 */
private val ThumbnailWidth = 116.dp
private val ThumbnailHeight = 74.dp

@Composable
fun RightPanelStylePicker(
    selected: LyricsLayout,
    onSelect: (LyricsLayout) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(Dimens.gap),
        verticalAlignment = Alignment.Top,
    ) {
        // The order of the enum entries sets the left-to-right order of the options.
        LyricsLayout.entries.forEach { style ->
            RightPanelStyleOption(
                style = style,
                selected = style == selected,
                onClick = { onSelect(style) },
            )
        }
    }
}

@Composable
private fun RightPanelStyleOption(style: LyricsLayout, selected: Boolean, onClick: () -> Unit) {
    val colors = DesktopThemeColors.colors
    val shape = RoundedCornerShape(8.dp)
    // The tooltip text comes from the layout's explanation and covers the whole option, both
    // thumbnail and label.
    Tooltip(style.explanation) {
        // The test tag is built from storedValue, so each option's tag is distinct only if the
        // stored values differ.
        Column(
            modifier = Modifier
                .testTag("right-panel-style-${style.storedValue}")
                .onPress(onClick),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The clip comes before the border so the drawing follows the rounded corners. A
            // selected option gets a 2dp accent border instead of a faint 1dp one, and its label
            // below uses the same accent colour.
            RightPanelStyleThumbnail(
                style = style,
                modifier = Modifier
                    .size(ThumbnailWidth, ThumbnailHeight)
                    .clip(shape)
                    .border(
                        width = if (selected) 2.dp else 1.dp,
                        color = if (selected) colors.accentSolid else colors.textTertiary.copy(alpha = 0.35f),
                        shape = shape,
                    ),
            )
            Text(
                text = style.displayName,
                color = if (selected) colors.accentSolid else colors.textSecondary,
                style = AppTypography.labelStyle,
            )
        }
    }
}

@Composable
private fun RightPanelStyleThumbnail(style: LyricsLayout, modifier: Modifier) {
    val colors = DesktopThemeColors.colors
    val canvas = colors.canvasOpaque
    val panel = colors.elevated
    val subtleBar = colors.textTertiary.copy(alpha = 0.55f)
    val faintBar = colors.textTertiary.copy(alpha = 0.28f)
    val divider = colors.textTertiary.copy(alpha = 0.35f)
    val accent = colors.accentSolid
    // Canvas sizes are in pixels. At density 1, the 116 by 74 thumbnail gives a 23.2 wide side
    // strip and a 34.8 wide queue.
    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height
        val mainWidth = width * 0.20f
        val queueWidth = width * 0.30f
        // One bar thickness in pixels is reused for every bar, and half of it becomes each bar's
        // corner radius.
        val stroke = 3.dp.toPx()

        // Later shapes paint over earlier ones, so the background is drawn first and the left side
        // strip on top of it.
        drawRect(color = canvas)
        drawRect(color = panel, size = Size(mainWidth, height))

        // Three short accent bars inset into the queue area, the first one longer and stronger.
        fun drawStack(x: Float, y: Float, stackWidth: Float, stackHeight: Float, barHeight: Float, color: Color) {
            val startX = x + stackWidth * 0.16f
            val startY = y + stackHeight * 0.16f
            // Each bar starts its own height plus 4dp below the previous one, so 3dp bars start
            // 7dp apart.
            val step = barHeight + 4.dp.toPx()
            repeat(3) { index ->
                drawRoundRect(
                    color = color.copy(alpha = if (index == 0) 0.85f else 0.45f),
                    topLeft = Offset(startX, startY + index * step),
                    size = Size(stackWidth * (if (index == 0) 0.58f else 0.44f), barHeight),
                    cornerRadius = CornerRadius(barHeight / 2f),
                )
            }
        }

        // Stacked placeholder text lines; the first is full width, the rest shortened.
        fun drawBars(count: Int, maxWidth: Float, startX: Float, startY: Float, gap: Float, barHeight: Float, primary: Color, secondary: Color) {
            // Bar 0 uses the full maxWidth and the primary colour. Every later bar is 72 percent
            // as wide and uses the secondary colour.
            repeat(count) { index ->
                val barWidth = if (index == 0) maxWidth else maxWidth * 0.72f
                drawRoundRect(
                    color = if (index == 0) primary else secondary,
                    topLeft = Offset(startX, startY + gap * index),
                    size = Size(barWidth, barHeight),
                    cornerRadius = CornerRadius(barHeight / 2f),
                )
            }
        }

        // The side strip's four lines start at 16 percent of the height and repeat every 16
        // percent, so the fourth sits at 64 percent.
        drawBars(
            count = 4,
            maxWidth = mainWidth * 0.58f,
            startX = mainWidth * 0.21f,
            startY = height * 0.16f,
            gap = height * 0.16f,
            barHeight = stroke,
            primary = subtleBar,
            secondary = faintBar,
        )

        // The docked queue takes space from the main content; the floating one overlays it.
        val mainContentWidth = if (style == LyricsLayout.DOCKED) width - mainWidth - queueWidth else width - mainWidth
        // With the 116 wide example, docked leaves 58 for main content and lines up to 35.96 wide.
        // Floating leaves 92.8 and lines up to 57.54 wide.
        drawBars(
            count = 3,
            maxWidth = mainContentWidth * 0.62f,
            startX = mainWidth + mainContentWidth * 0.10f,
            startY = height * 0.18f,
            gap = height * 0.20f,
            barHeight = stroke,
            primary = subtleBar,
            secondary = faintBar,
        )

        // The queue is drawn last, so in the floating case the card covers any main-content bars
        // it overlaps.
        when (style) {
            LyricsLayout.DOCKED -> {
                // The docked panel fills the full height at the right edge. A 1dp divider marks
                // its left edge, and the accent bars are inset within it.
                drawRect(color = panel, topLeft = Offset(width - queueWidth, 0f), size = Size(queueWidth, height))
                drawRect(color = divider, topLeft = Offset(width - queueWidth, 0f), size = Size(1.dp.toPx(), height))
                drawStack(width - queueWidth, 0f, queueWidth, height, stroke, accent)
            }
            LyricsLayout.FLOATING -> {
                // The card is pulled in from the right edge by 5.5 percent of the width, leaving a
                // gap on its right. Vertically it spans from 17 to 83 percent of the height.
                val cardLeft = width - queueWidth - width * 0.055f
                val cardTop = height * 0.17f
                val cardHeight = height * 0.66f
                val corner = CornerRadius(5.dp.toPx())
                // Soft drop shadow built from a few offset, slightly larger translucent layers.
                repeat(4) { index ->
                    val depth = 4 - index
                    // Depth runs 4, 3, 2, 1. Each layer grows by depth pixels and shifts up and
                    // left by half that, so it stays centred on the card. The whole stack sits 2dp
                    // lower, and the overlapping translucent layers build a gradient toward the
                    // card's edge.
                    drawRoundRect(
                        color = Color.Black.copy(alpha = 0.09166667f),
                        topLeft = Offset(cardLeft - depth * 0.5f, cardTop + 2.dp.toPx() - depth * 0.5f),
                        size = Size(queueWidth + depth, cardHeight + depth),
                        cornerRadius = corner,
                    )
                }
                // The fill is drawn first and the 1dp outline on top of it, using the same bounds
                // and corner.
                drawRoundRect(color = panel, topLeft = Offset(cardLeft, cardTop), size = Size(queueWidth, cardHeight), cornerRadius = corner)
                drawRoundRect(color = divider, topLeft = Offset(cardLeft, cardTop), size = Size(queueWidth, cardHeight), cornerRadius = corner, style = Stroke(width = 1.dp.toPx()))
                // The accent bars are placed relative to the card, not to the full thumbnail
                // height.
                drawStack(cardLeft, cardTop, queueWidth, cardHeight, stroke, accent)
            }
        }
    }
}
