/*
 * Turns one press-and-drag into gain updates. After the movement threshold is passed, it reports
 * the drag start once. Moves then go either through a swipe tracker seeded with the gain at press
 * time, or to a fader value taken from the pointer's vertical position. Callbacks are read from
 * State at each use, so the latest lambdas run. The loop returns when the tracked pointer lifts or
 * is missing from an event.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import app.renlevo.android.model.EqualizerGraphGeometry
import app.renlevo.android.model.GainFormatter
import app.renlevo.android.model.GainMapper
import app.renlevo.android.model.SwipeGainTracker
import kotlin.math.hypot

private class DragGestureLoop(
    private val sizePx: Double,
    private val gainState: State<Float?>,
    private val onDragStart: State<() -> Unit>,
    private val onGainChange: State<(Float) -> Unit>,
    private val onFaderChange: State<(Float) -> Unit>,
) {
    suspend fun AwaitPointerEventScope.dragLoop() {
        val down = awaitFirstDown(requireUnconsumed = false)
        // The gain is read once at press time. When it is null, no tracker exists and every move
        // goes straight to the fader path.
        val baseGain = gainState.value
        val tracker = baseGain?.let { SwipeGainTracker(startFrequency = it, minimumDistance = 3.0) }
        var gestureStarted = false
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: return
            if (!change.pressed) return
            // The offsets are total displacement from the press point, not from the previous
            // event, and are divided by sizePx.
            val dx = (change.position.x - down.position.x) / sizePx
            val dy = (change.position.y - down.position.y) / sizePx
            if (!gestureStarted) {
                // The drag only starts once the pointer has moved at least 3 units from the down position.
                if (hypot(dx, dy) < 3.0) continue
                gestureStarted = true
                onDragStart.value()
            }
            if (tracker != null) {
                val swipeGain = tracker.trackHorizontalGain(dx, dy)
                when (tracker.direction) {
                    // While the direction is undecided, nothing is reported and the change stays
                    // unconsumed.
                    null -> continue
                    SwipeGainTracker.SwipeDirection.HORIZONTAL -> {
                        if (swipeGain != null) onGainChange.value(swipeGain)
                        change.consume()
                        continue
                    }
                    // A vertical swipe falls through to the fader mapping below.
                    SwipeGainTracker.SwipeDirection.VERTICAL -> Unit
                }
            }
            // The absolute pointer y is used, not the drag delta, so the fader follows the
            // pointer's position with fixed height 140 and inset 8.
            val verticalPosition = GainMapper.toGain(
                y = change.position.y / sizePx,
                graphHeight = 140.0,
                inset = 8.0,
            )
            // The value is rounded first and then clamped, so 3.14 becomes 3.1, and anything
            // beyond the range lands on its nearest bound.
            onFaderChange.value(
                GainFormatter.roundToTenth(verticalPosition).coerceIn(EqualizerGraphGeometry.DEFAULT_GAIN_RANGE),
            )
            change.consume()
        }
    }
}
