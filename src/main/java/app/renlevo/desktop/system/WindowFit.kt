package app.renlevo.desktop.system

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import app.renlevo.android.model.OverlapWidthCalculator

/** True when [rect] lies entirely within the work area of this display. */
internal fun ScreenArea.contains(rect: WindowRect): Boolean = rect.x >= x && rect.y >= y &&
    rect.right <= x + width && rect.bottom <= y + height

/**
 * Returns the frame to apply when the frame does not fit this display, or null when the frame already fits
 * and must be left alone. Dimensions are clamped to the work area, and the origin is pulled back inside only when the
 * window may be moved.
 */
internal fun rescueFrame(
    actual: WindowRect,
    screen: ScreenArea,
    minimum: DpSize,
    canMove: Boolean
): WindowRect? {
    // A frame that already fits gives null, so callers leave it untouched.
    if (screen.contains(actual)) return null
    return if (canMove) {
        // The frame is shrunk to the work area first, so the origin clamp below always has room.
        val width = minOf(actual.width, screen.width)
        val height = minOf(actual.height, screen.height)
        // Example: with a screen at x 0 and width 1000, a window at x 900 and width 400 moves to x
        // 600. It is then held at or right of the screen's left edge.
        WindowRect(
            x = minOf(actual.x, screen.x + screen.width - width).coerceAtLeast(screen.x),
            y = minOf(actual.y, screen.y + screen.height - height).coerceAtLeast(screen.y),
            width = width,
            height = height
        )
    } else {
        // The origin stays fixed here, and each axis is sized by clampWidth with the given
        // minimum.
        val width = Dp(
            OverlapWidthCalculator.clampWidth(
                startX = actual.x.value,
                width = actual.width.value,
                tileStartX = screen.x.value,
                tileSpanWidth = screen.width.value,
                minWidth = minimum.width.value
            )
        )
        val height = Dp(
            OverlapWidthCalculator.clampWidth(
                startX = actual.y.value,
                width = actual.height.value,
                tileStartX = screen.y.value,
                tileSpanWidth = screen.height.value,
                minWidth = minimum.height.value
            )
        )
        val adjusted = WindowRect(actual.x, actual.y, width, height)
        // Returns null when clamping changed nothing, so no update is issued.
        adjusted.takeIf { it != actual }
    }
}

/**
 * Whether the rescue may change the window position: always outside Wayland, and on Wayland only when the frame's
 * origin lies left of or above the work area.
 */
internal fun rescueMayMove(waylandDisplay: String?, actual: WindowRect, screen: ScreenArea): Boolean =
    waylandDisplay.isNullOrBlank() || actual.x < screen.x || actual.y < screen.y

/** Only a floating frame is worth remembering; null for any other placement. */
internal fun frameToSave(placement: WindowPlacement, current: WindowRect?): WindowRect? =
    current.takeIf { placement == WindowPlacement.Floating }
