package app.renlevo.desktop.scenes

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import app.renlevo.android.model.SwipeGainTracker

/**
 * Drag handler for one band. It follows the first press, turns its movement
 * into values through the tracker and passes them on, until the press ends, is
 * consumed elsewhere, or the drag turns vertical.
 */
internal class BandGainDragHandler(
    private val startFrequency: Float,
    private val pixelsPerStep: Double,
    private val onGainChanged: (Float) -> Unit,
) {
    suspend fun AwaitPointerEventScope.invokeScope() {
        // The first press is taken even if another handler already consumed it.
        val start = awaitFirstDown(requireUnconsumed = false)
        // Each press gets a new tracker, so no direction or state carries over from the last
        // gesture.
        val tracker = SwipeGainTracker(startFrequency, 3.0)
        while (true) {
            val event = awaitPointerEvent()
            // The press is gone or taken by another handler: the drag is over.
            val tracked = event.changes.find { it.id == start.id } ?: return
            if (!tracked.pressed || tracked.isConsumed) return
            // Distances are in steps: with 20 pixels per step, a 60-pixel move gives 3.0.
            val dx = (tracked.position.x - start.position.x) / pixelsPerStep
            val dy = (tracked.position.y - start.position.y) / pixelsPerStep
            val db = tracker.trackHorizontalGain(dx, dy)
            // Once the tracker settles on vertical, the rest of the gesture is left to others.
            if (tracker.direction == SwipeGainTracker.SwipeDirection.VERTICAL) return
            if (db != null) {
                onGainChanged(db)
                // Moves that give no value stay unconsumed for other handlers.
                tracked.consume()
            }
        }
    }
}
