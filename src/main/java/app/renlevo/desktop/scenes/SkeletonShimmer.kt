/*
 * Draws loading placeholders for desktop scenes: grey rounded blocks with an animated highlight
 * sweeping across them, plus a centered spinner. SkeletonBlock is the basic piece; it paints the
 * theme's surfaceAlt color and applies the shimmer modifier, which draws a moving gradient band
 * over the block's content. TileGridSkeleton and TrackListSkeleton arrange many such blocks into
 * the shape of a tile grid or a track list. Every block runs its own infinite transition, so the
 * sweeps are not tied together.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.isCompactLocal as LocalReduceMotion

/**
 * A rounded placeholder block with the shimmer effect applied.
 */
@Composable
fun SkeletonBlock(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 8.dp,
) {
    // The clip comes first, so both the background fill and the band drawn by shimmer are cut to
    // the rounded shape. The band is drawn after the background, on top of it.
    Box(
        modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(DesktopTheme.colors.surfaceAlt)
            .shimmer()
    )
}

/**
 * Sweeps a soft highlight band across the content. Left untouched when
 * reduced motion is requested.
 */
@Composable
fun Modifier.shimmer(): Modifier {
    // When LocalReduceMotion.current is true, the receiver is returned unchanged, so no transition
    // is created and no band is drawn.
    if (LocalReduceMotion.current) return this
    // The band has to contrast with the surface: white on dark themes, black on light ones, both
    // at 7% alpha.
    val highlight = if (DesktopTheme.colors.isDark) {
        Color.White.copy(alpha = 0.07f)
    } else {
        Color.Black.copy(alpha = 0.07f)
    }
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Runs linearly from -0.5 to 1.5 over 1200 ms, then jumps back to -0.5 (Restart) instead of
    // sweeping in reverse.
    val phase by transition.animateFloat(
        initialValue = -0.5f,
        targetValue = 1.5f,
        animationSpec = infiniteRepeatable(
            tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmer-phase",
    )
    // Phase is read inside the draw lambda, so each frame's value is picked up at draw time.
    return drawWithContent {
        drawContent()
        // The band is 60% of the width; the phase range lets it start and end fully off-screen.
        val bandWidth = size.width * 0.6f
        // For width 100, the band is 60 wide. At phase -0.5, x = -0.5*160 - 30 = -110, so the band
        // covers -110..-50. At phase 1.5, x = 240 - 30 = 210, past the right edge.
        val x = phase * (size.width + bandWidth) - bandWidth * 0.5f
        // The gradient uses the same x range as the rect, so it is transparent at both ends and
        // brightest in the middle of the band.
        drawRect(
            brush = Brush.horizontalGradient(
                listOf(Color.Transparent, highlight, Color.Transparent),
                startX = x,
                endX = x + bandWidth,
            ),
            topLeft = Offset(x, 0f),
            size = Size(bandWidth, size.height),
        )
    }
}

/**
 * Placeholder grid of tiles shown while a tile-based scene is loading.
 */
@Composable
fun TileGridSkeleton(
    modifier: Modifier = Modifier,
    tileCount: Int = 18,
    tileSize: Dp = 160.dp,
    includeSubtitle: Boolean = true,
    columns: Int = 5,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.spacingLg)
            .padding(top = Dimens.spacingLg),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacingLg),
    ) {
        // Values below 1 are raised to 1, so the division on the next line never divides by zero.
        val cols = columns.coerceAtLeast(1)
        // Ceiling division. With 18 tiles and 5 columns, (18+4)/5 = 4 rows, and the last row holds
        // min(5, 18-15) = 3 tiles. A tileCount of 0 gives no rows.
        val rows = (tileCount + cols - 1) / cols
        for (row in 0 until rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMd)) {
                // The last row may be only partly filled.
                for (col in 0 until minOf(cols, tileCount - row * cols)) {
                    // Each tile is a square image block, then a title bar 20dp narrower than the
                    // tile, then an optional subtitle bar 60dp narrower.
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        SkeletonBlock(Modifier.size(tileSize), cornerRadius = 6.dp)
                        SkeletonBlock(
                            Modifier.width(tileSize - 20.dp).height(12.dp),
                            cornerRadius = 4.dp,
                        )
                        if (includeSubtitle) {
                            SkeletonBlock(
                                Modifier.width(tileSize - 60.dp).height(10.dp),
                                cornerRadius = 4.dp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Placeholder track rows shown while a track list is loading.
 */
@Composable
fun TrackListSkeleton(
    modifier: Modifier = Modifier,
    rows: Int = 14,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // If rows is zero or less, the loop does not run and the column stays empty.
        for (row in 0 until rows) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.spacingMd, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSm),
            ) {
                // The leading 40dp square is followed by two stacked text bars.
                SkeletonBlock(Modifier.size(40.dp), cornerRadius = 4.dp)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    SkeletonBlock(Modifier.width(220.dp).height(12.dp), cornerRadius = 4.dp)
                    SkeletonBlock(Modifier.width(140.dp).height(10.dp), cornerRadius = 4.dp)
                }
                // The spacer's weight takes up all leftover width, which pushes the final short
                // bar to the row's right edge.
                Spacer(Modifier.weight(1f))
                SkeletonBlock(Modifier.width(40.dp).height(10.dp), cornerRadius = 4.dp)
            }
        }
    }
}

/**
 * A small progress spinner centered in the available space.
 */
@Composable
fun CenteredSceneLoader(
    modifier: Modifier = Modifier,
) {
    // The box fills the space it is given, minus vertical padding, and centers the 28dp spinner
    // drawn in the accent color.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(vertical = Dimens.spacingXl),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = DesktopTheme.colors.accent,
        )
    }
}
