/*
 * Lets the user drag a sidebar row to reorder it, using Compose's detectDragGestures to call four
 * callbacks in turn. The callbacks share two states with the caller: draggedIndex marks the row
 * being dragged, and dragOffset holds the vertical distance dragged so far. A drag start sets both
 * states, each drag event adds to the offset, and a drag end turns the offset into a whole-row
 * move and reports it through onMove. A drag end and a drag cancel both clear the two states, so
 * the next drag starts fresh.
 */
package app.renlevo.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

// Drag-to-reorder gesture for the row at [index]: on release the row moves by
// the dragged distance in whole rows of [itemHeight].
internal class ReorderGestureHandler(
    private val index: Int,
    private val draggedIndex: MutableState<Int?>,
    private val dragOffset: MutableState<Float>,
    private val items: List<NavDestination>,
    private val onMove: (Int, Int) -> Unit,
    private val itemHeight: MutableState<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { onDragStart(index, draggedIndex, dragOffset, it) },
            onDragEnd = { onDragEnd(index, items, onMove, itemHeight, dragOffset, draggedIndex) },
            onDragCancel = { onDragCancel(draggedIndex, dragOffset) },
            onDrag = { change, dragAmount -> onDrag(dragOffset, change, dragAmount) },
        )
    }

    private fun onDragStart(
        index: Int,
        draggedIndex: MutableState<Int?>,
        dragOffset: MutableState<Float>,
        offset: Offset,
    ) {
        draggedIndex.value = index
        dragOffset.value = 0f
    }

    private fun onDragEnd(
        index: Int,
        items: List<NavDestination>,
        onMove: (Int, Int) -> Unit,
        itemHeight: MutableState<Int>,
        dragOffset: MutableState<Float>,
        draggedIndex: MutableState<Int?>,
    ) {
        // The row height comes from the caller's state; if it is zero or below, the row is not
        // moved and the states are only cleared.
        val step = itemHeight.value
        if (step > 0) {
            // A drag of 130 px with rows 50 px high gives 2.6, which rounds to 3 rows; a drag of
            // -20 px gives -0.4, which rounds to 0 rows.
            val offsetRows = (dragOffset.value / step).roundToInt()
            // The target is kept inside the list: from index 1 with +3 rows in a 3-item list, it
            // is clamped to 2.
            val target = (index + offsetRows).coerceIn(0, items.lastIndex)
            // onMove is not called when the rounded drag is 0 rows.
            if (target != index) onMove(index, target)
        }
        // The states are cleared after onMove, so the row does not stay shown as dragged.
        draggedIndex.value = null
        dragOffset.value = 0f
    }

    private fun onDragCancel(
        draggedIndex: MutableState<Int?>,
        dragOffset: MutableState<Float>,
    ) {
        draggedIndex.value = null
        dragOffset.value = 0f
    }

    private fun onDrag(
        dragOffset: MutableState<Float>,
        change: PointerInputChange,
        dragAmount: Offset,
    ) {
        // Consuming the change keeps other pointer handlers from also acting on this movement.
        change.consume()
        // Only vertical movement counts; a negative y means the row is dragged upward.
        dragOffset.value += dragAmount.y
    }

}
