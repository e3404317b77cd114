package app.renlevo.desktop

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Distance the pointer must move from the press point before a drag starts. */
val DragThreshold: Dp = 6.dp

/**
 * A [Modifier] that makes a composable a drag-and-drop source, but only triggers
 * a drag when the pointer moves more than [DragThreshold] from the initial
 * press point, so small mouse jitter does not start a drag.
 *
 * Touch events are ignored; only mouse events initiate the drag.
 */
fun Modifier.thresholdDragAndDropSource(
    drawDragDecoration: (DrawScope.() -> Unit)? = null,
    transferData: (Offset) -> DragAndDropTransferData,
): Modifier =
    this.then(
        ThresholdDragSourceElement(
            drawDragDecoration = drawDragDecoration,
            transferData = transferData,
        ),
    )

/**
 * Detects a press-and-drag gesture with the primary mouse button that exceeds
 * [DragThreshold], invoking [onDragStart] with the initial press offset when the
 * threshold is crossed. Other pointer types end the gesture immediately.
 *
 * Each gesture waits for a fresh first-down.
 */
internal suspend fun PointerInputScope.detectThresholdDrag(
    onDragStart: (Offset) -> Unit,
) {
    awaitEachGesture {
        // Accepting consumed downs lets a press also handled by another detector still start
        // tracking.
        val down = awaitFirstDown(requireUnconsumed = false)
        if (down.type != PointerType.Mouse) return@awaitEachGesture
        // currentEvent is the down event here, so secondary or middle presses end the gesture.
        if (!currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture

        // This is converted on each gesture, so density changes apply. For example, 6.dp at
        // density 2 is 12px.
        val threshold = DragThreshold.toPx()
        val startPos = down.position
        while (true) {
            val event = awaitPointerEvent()
            // Only the pointer that pressed first is tracked. If it is missing from the event, the
            // gesture ends.
            val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
            // A release before the threshold is crossed ends the gesture with no drag.
            if (!change.pressed) return@awaitEachGesture
            val dist = (change.position - startPos).getDistance()
            // The check is strict, so a move of exactly the threshold does not start a drag.
            if (dist > threshold) {
                // Another detector already consumed this change; leave the gesture to it.
                if (change.isConsumed) return@awaitEachGesture
                // Consuming marks the change as handled for other detectors.
                change.consume()
                // The press point is passed, not the current position.
                onDragStart(startPos)
                return@awaitEachGesture
            }
        }
    }
}
