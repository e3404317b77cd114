package app.renlevo.desktop.scenes

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Side-anchored popup placement with screen-edge clamping.
 *
 * Places the popup's top-left at the anchor's top-right, offset by a
 * 2px margin; falls back to anchor's top-left-minus-width when the
 * window has no room.
 */
internal object AnchoredPopupPosition : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val margin = 2
        val right = anchorBounds.right + margin
        // The popup goes right of the anchor only if all of it fits. Anchor right 100, width 200,
        // window 300: 302+200 > 300, so it flips left. Left 50 gives -152, clamped to 0,
        // overlapping the anchor.
        val x = if (right + popupContentSize.width <= windowSize.width) {
            right
        } else {
            (anchorBounds.left - popupContentSize.width - margin).coerceAtLeast(0)
        }
        // Top-align to the anchor. Clamp so the popup never runs off-screen
        // on short windows.
        val y = anchorBounds.top.coerceAtMost(windowSize.height - popupContentSize.height)
            .coerceAtLeast(0)
        return IntOffset(x, y)
    }
}
