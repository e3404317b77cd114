package app.renlevo.desktop.scenes

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import app.renlevo.android.model.GestureResolver

/**
 * The state the [WheelScrollRouter] reads: the resolver, where the scrollable
 * area is, and the callbacks it asks and notifies.
 */
class WheelInputState {
    val filterState = GestureResolver()
    // The scrollable area's bounds in window coordinates, and the coordinates
    // the cursor position is mapped from.
    var bounds: Rect? = null
    /**
     * While this or bounds is null, every wheel event counts as outside.
     */
    var coordinates: LayoutCoordinates? = null
    /**
     * Until these are set, scrolling is refused and deltas are dropped.
     */
    var shouldScroll: () -> Boolean = { false }
    var onDelta: (Double) -> Unit = {}
}
