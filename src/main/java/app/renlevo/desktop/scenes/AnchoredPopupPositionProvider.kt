package app.renlevo.desktop.scenes

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

// Centers the popup horizontally on the anchor and places it above it, or below when there is no room above.
object AnchoredPopupPositionProvider : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val gap = 8
        // The upper bound is floored at zero because coerceIn throws when it falls below 0. A
        // popup wider than the window then pins to x = 0.
        val x = (anchorBounds.center.x - popupContentSize.width / 2).coerceIn(
            0,
            (windowSize.width - popupContentSize.width).coerceAtLeast(0),
        )
        val aboveY = anchorBounds.top - popupContentSize.height - gap
        // Only negative y flips below. A popup touching the window top edge still stays above.
        val y = if (aboveY >= 0) {
            aboveY
        } else {
            anchorBounds.bottom + gap
        }
        return IntOffset(x, y)
    }
}
