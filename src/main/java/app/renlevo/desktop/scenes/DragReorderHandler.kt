/*
 * Turns a vertical drag on the row at index into a reorder request through onMove. The drag
 * callbacks share two states with the caller: draggedIndex names the row being dragged and
 * dragOffset accumulates the vertical pixels moved. Both are reset when the drag ends or is
 * cancelled. cellSize must hold the row height in pixels; while it is zero or less, a drop moves
 * nothing.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.renlevo.android.model.Track
import kotlin.math.roundToInt

internal class DragReorderHandler(
    private val index: Int,
    private val draggedIndex: MutableState<Int?>,
    private val dragOffset: MutableState<Float>,
    private val tracks: List<Track>,
    private val onMove: (Int, Int) -> Unit,
    private val cellSize: MutableState<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { _ ->
                draggedIndex.value = index
                dragOffset.value = 0f
            },
            onDragEnd = {
                val cellPx = cellSize.value
                if (cellPx > 0) {
                    // Move by the number of whole cells the row was dragged.
                    val offset = dragOffset.value
                    // With 40 px cells, an offset of -70 gives -1.75, which rounds to -2, and 50
                    // gives 1.25, which rounds to 1.
                    val delta = (offset / cellPx).roundToInt()
                    // The result is clamped to the list, so dragging row 1 up by three cells lands
                    // it at 0.
                    val newIndex = (index + delta).coerceIn(0, tracks.size - 1)
                    if (newIndex != index) onMove(index, newIndex)
                }
                draggedIndex.value = null
                dragOffset.value = 0f
            },
            onDragCancel = {
                draggedIndex.value = null
                dragOffset.value = 0f
            },
            onDrag = { change, dragAmount ->
                change.consume()
                val offset = dragOffset.value
                dragOffset.value = offset + dragAmount.y
            },
        )
    }
}
