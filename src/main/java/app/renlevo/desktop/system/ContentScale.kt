package app.renlevo.desktop.system

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import java.awt.GraphicsEnvironment

/**
 * Lays out [content] at [factor]× the ambient density, so both `dp` and `sp`
 * grow by that factor. Does nothing when the factor is 1 or when already inside
 * a scaled scope.
 */
@Composable
fun ScaledContent(
    factor: Double = UiScale.contentFactor,
    content: @Composable () -> Unit,
) {
    // Guard against compounding if a scaled scope nests another one.
    if (factor == 1.0 || LocalContentScaled.current) {
        // Nested or unit-factor scopes keep the ambient density, so the factor is never applied
        // twice.
        content()
        return
    }
    val base = LocalDensity.current
    // Only density is multiplied. Since sp converts through density times fontScale, text grows
    // too and the user's font scale is kept. Density 2.0 at factor 1.25 becomes 2.5.
    CompositionLocalProvider(
        LocalDensity provides Density(base.density * factor.toFloat(), base.fontScale),
        LocalContentScaled provides true,
        content = content,
    )
}

/** True inside a [ScaledContent] scope. */
private val LocalContentScaled = staticCompositionLocalOf { false }

/**
 * Converts a size measured in scaled content units to window units by
 * multiplying it by [factor].
 */
fun Dp.inWindowUnits(factor: Double = UiScale.contentFactor): Dp = (value * factor.toFloat()).dp

/**
 * Each side is scaled on its own: 800×600 at 1.25 becomes 1000×750.
 */
fun DpSize.inWindowUnits(factor: Double = UiScale.contentFactor): DpSize =
    DpSize(width.inWindowUnits(factor), height.inWindowUnits(factor))

/**
 * Size of the usable screen area, or null when it can't be queried or is empty.
 */
fun usableScreen(): DpSize? = usableScreenArea()?.let { DpSize(it.width, it.height) }

/**
 * The usable desktop area from `GraphicsEnvironment.getMaximumWindowBounds()`
 * (the screen without taskbar/dock insets), including the screen's origin.
 * Null when the query fails or the area is empty.
 */
fun usableScreenArea(): ScreenArea? {
    // getMaximumWindowBounds throws in a headless environment, and that case yields null.
    val g = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    }.getOrNull() ?: return null
    // Bounds values are taken as dp one-to-one.
    val area = ScreenArea(g.x.dp, g.y.dp, g.width.dp, g.height.dp)
    return area.takeIf { it.width > 0.dp && it.height > 0.dp }
}

/**
 * Picks a window position for a window of [size] on [screen].
 *
 *  - Without a screen, [saved] is returned unchanged.
 *  - Without a saved position, a window that fits the screen is left to the OS
 *    (`null`); one that doesn't is placed at the screen's top-left corner.
 *  - A saved position is clamped onto the usable area.
 */
fun placeWithin(
    size: DpSize,
    saved: Pair<Dp, Dp>?,
    screen: ScreenArea?,
): Pair<Dp, Dp>? {
    if (screen == null) return saved
    val maxX = screen.x + screen.width
    val maxY = screen.y + screen.height
    if (saved == null) {
        // The comparison is strict, so a window exactly the screen's size goes to the corner
        // rather than to the OS.
        val fits = size.width < screen.width && size.height < screen.height
        if (fits) return null
        return screen.x to screen.y
    }
    // Keep the window on the usable area; a window larger than the screen goes to
    // the top-left corner so its title bar stays on-screen.
    val x = minOf(saved.first, maxX - size.width).coerceAtLeast(screen.x)
    // With screen x 0 and width 1440, a 400-wide window saved at x 1200 moves to 1040. A 1600-wide
    // window gives -160, which is raised to 0.
    val y = minOf(saved.second, maxY - size.height).coerceAtLeast(screen.y)
    return x to y
}

/**
 * Clamps this size to [screen], if known.
 */
fun DpSize.fitWithin(screen: DpSize?): DpSize =
    if (screen == null) this else DpSize(minOf(width, screen.width), minOf(height, screen.height))
