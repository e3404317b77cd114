package app.renlevo.desktop.scenes

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * A [PopupPositionProvider] that centres a popup horizontally over its anchor
 * and places it directly above it, falling back to below the anchor or to the
 * bottom of the window when there is no room.
 */
internal object AnchorPopupPosition : PopupPositionProvider {
    /** Vertical gap, in pixels, between the anchor and the popup. */
    private const val SPACING = 8

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Horizontal: centre over the anchor, clamped to the window.
        val anchorCenterX = anchorBounds.center.x
        // The upper bound is floored at 0 because coerceIn throws on an empty range: a 400-px
        // popup in a 300-px window gives -100, so x becomes 0.
        val x = (anchorCenterX - popupContentSize.width / 2)
            .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        // Vertical: above the anchor; flip below when there is no room above.
        val above = anchorBounds.top - popupContentSize.height - SPACING
        val below = anchorBounds.bottom + SPACING
        // Above is preferred whenever it fits; if neither side fits, the popup is pinned to the
        // window bottom and may cover the anchor.
        val y = when {
            above >= 0 -> above
            below + popupContentSize.height <= windowSize.height -> below
            else -> (windowSize.height - popupContentSize.height).coerceAtLeast(0)
        }
        return IntOffset(x, y)
    }
}
