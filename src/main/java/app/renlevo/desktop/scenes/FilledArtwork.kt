package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.ListLayout
import app.renlevo.desktop.DesktopThemeColors

private val defaultHeight: Dp = 360.dp

internal fun defaultFilledBandHeight(): Dp = defaultHeight

/**
 * Page backdrop: the artwork drawn oversized, covered by a flat canvas scrim whose opacity follows
 * the curve, plus an optional bottom scrim starting at [opaqueFrom].
 */
@Composable
internal fun FilledPageBackdrop(
    url: String?,
    artwork: @Composable (String, Modifier) -> Unit,
    modifier: Modifier = Modifier,
    strength: Double = 0.5,
    scrimStrength: Double? = null,
    opaqueFrom: Double? = null,
) {
    // With no url, nothing is drawn, including the canvas background.
    val url = url ?: return
    val colors = DesktopThemeColors.current
    val curve = ListLayout.applyCurve(colors.isDark, strength)
    // Flat scrim opacity follows the curve.
    val band = curve.toFloat()
    Box(
        modifier = modifier
            .clipToBounds()
            .background(colors.canvasOpaque),
        contentAlignment = Alignment.TopStart
    ) {
        // Oversized so the edges stay hidden.
        artwork(url, Modifier.fillMaxSize().scale(1.3f))
        Box(modifier = Modifier.fillMaxSize().background(colors.canvasOpaque.copy(alpha = band)))
        // Bottom scrim: transparent down to opaqueFrom, then a short ramp to a flat alpha.
        val scrimAlpha = if (scrimStrength != null && opaqueFrom != null) {
            ListLayout.normalizedPosition(curve, scrimStrength).toFloat()
        } else 0f
        // Checking opaqueFrom again lets it smart-cast to non-null. A zero alpha skips the
        // gradient box entirely.
        if (scrimAlpha > 0f && opaqueFrom != null) {
            val from = opaqueFrom.toFloat()
            // The ramp spans a tenth of the height and is clamped so the last stop stays within
            // 0..1. For example, 0.6 ramps to 0.7, and 0.95 ramps to 1.0.
            val to = minOf(from + 0.1f, 1f)
            val scrim = colors.canvasOpaque.copy(alpha = scrimAlpha)
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        from to Color.Transparent,
                        to to scrim,
                        1f to scrim,
                    )
                )
            )
        }
    }
}

/**
 * Hero band as high as it is wide, capped at [maxHeight], with a faded backdrop and the content
 * aligned to its bottom.
 */
@Composable
internal fun FilledHero(
    modifier: Modifier = Modifier,
    maxHeight: Dp = defaultHeight,
    backdrop: @Composable (Modifier) -> Unit,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // The height matches the width until it reaches the cap. A 300dp-wide window gives 300dp,
        // and an 800dp-wide window gives 360dp by default. The cap also bounds the height when the
        // width is unbounded.
        val height = minOf(maxWidth * 1f, maxHeight)   // square, down-scaling with the window
        val colors = DesktopThemeColors.current
        Box(
            modifier = Modifier.fillMaxWidth().height(height).clipToBounds(),
            contentAlignment = Alignment.TopStart
        ) {
            // Backdrop with a vertical fade mask picked by theme.
            backdrop(
                Modifier.fillMaxSize()
                    .withFadeMask(if (colors.isDark) ListLayout.heroFadeDark else ListLayout.heroFadeLight)
            )
            Box(
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    // Only the light theme gets a scrim behind the content.
                    .drawBehindColor(enabled = !colors.isDark, color = colors.canvasOpaque),
                contentAlignment = Alignment.TopStart
            ) { content() }
        }
    }
}

/**
 * When [enabled], draws a vertical scrim in [color] behind the content, starting 56dp above it
 * and running to its bottom edge.
 */
internal fun Modifier.drawBehindColor(enabled: Boolean, color: Color): Modifier =
    if (!enabled) this else drawBehind {
        // The gradient runs from 56dp above the node to its bottom edge, so the curvePeak stops
        // are fractions of height plus margin. At density 1 with a 100px node, a stop of 0.5 lands
        // at -56 + 0.5 × 156 = 22px.
        val margin = 56.dp.toPx()
        val colorStops = ListLayout.curvePeak.map { (stop, alpha) -> stop to color.copy(alpha = alpha) }
        drawRect(
            Brush.verticalGradient(*colorStops.toTypedArray(), startY = -margin, endY = size.height),
            topLeft = Offset(0f, -margin),
            size = Size(size.width, size.height + margin)
        )
    }

/**
 * Masks the content's alpha with a vertical gradient built from (stop, alpha) pairs,
 * drawn offscreen with destination-in blending.
 */
internal fun Modifier.withFadeMask(stops: List<Pair<Float, Float>>): Modifier =
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            // Content is drawn before the mask because DstIn keeps the content only where the
            // gradient has alpha. The offscreen layer limits that blend to this content, so
            // whatever lies beneath stays intact.
            drawContent()
            drawRect(
                Brush.verticalGradient(*stops.map { (stop, alpha) -> stop to Color.Black.copy(alpha = alpha) }.toTypedArray()),
                blendMode = BlendMode.DstIn
            )
        }
