package app.renlevo.desktop.scenes

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * What the equalizer's pointer regions share: the latest activity check and delta handler
 * ([equalizerPointerInput] sets them on every call), the region's coordinates and the response
 * graph's bounds in the window. A mouse wheel turned over an active region hands its steps on as
 * a delta, wheel up positive.
 */
class EqualizerCallbacks {
    private var isActive: () -> Boolean = { false }
    private var onDelta: (Double) -> Unit = {}
    var coordinates: LayoutCoordinates? = null
        private set
    var bounds: Rect = Rect.Zero
        private set

    fun setActiveCheck(check: () -> Boolean) { isActive = check }

    fun setOnDelta(handler: (Double) -> Unit) { onDelta = handler }

    fun setCoordinates(value: LayoutCoordinates) { coordinates = value }

    fun setBounds(value: Rect) { bounds = value }

    fun onPointerEvent(event: PointerEvent) {
        if (event.type != PointerEventType.Scroll || !isActive()) return
        val steps = event.changes.sumOf { it.scrollDelta.y.toDouble() }
        if (steps == 0.0) return
        event.changes.forEach { it.consume() }
        onDelta(-steps)
    }
}
