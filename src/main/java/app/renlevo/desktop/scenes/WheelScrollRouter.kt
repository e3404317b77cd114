package app.renlevo.desktop.scenes

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import app.renlevo.android.model.GestureResolver

/**
 * Reads wheel events in the initial pass. The resolver decides where each one
 * goes: events for the page are left alone, all others are consumed, and a
 * nonzero delta is reported when the list takes it.
 */
internal class WheelScrollRouter(
    private val wheel: WheelInputState,
) {
    suspend fun AwaitPointerEventScope.invokeScope() {
        while (true) {
            // The initial pass sees wheel events before descendants do, so consuming here hides
            // them below.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type != PointerEventType.Scroll) continue
            val change = event.changes.firstOrNull() ?: continue
            // Whether the cursor, mapped to window coordinates, lies inside the bounds.
            val inside = wheel.coordinates?.localToWindow(change.position)
                ?.let { wheel.bounds?.contains(it) } ?: false
            // Unset coordinates or bounds count as outside. Time is in seconds from
            // System.nanoTime: 2_500_000_000 ns gives 2.5.
            val target = wheel.filterState.resolve(
                GestureResolver.ScrollPhase.WHEEL,
                inside,
                wheel.shouldScroll(),
                System.nanoTime() / 1_000_000_000.0,
            )
            if (target == GestureResolver.GestureTarget.PAGE) {
                // Left unconsumed for the page.
                continue
            }
            // Ten rows per unit of wheel delta, with the sign flipped.
            val rows = -change.scrollDelta.y.toDouble() * 10.0
            // A delta of 0.5 gives -5.0 rows. A zero delta reports nothing.
            if (target == GestureResolver.GestureTarget.Q && rows != 0.0) {
                wheel.onDelta(rows)
            }
            // Consumed even when nothing moved, so no handler below scrolls as well.
            event.changes.forEach { it.consume() }
        }
    }
}
