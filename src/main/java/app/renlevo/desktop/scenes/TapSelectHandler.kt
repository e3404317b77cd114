/*
 * Lets each gesture grab the band point nearest the press and drag it. On press it builds the
 * graph geometry from the current size, pairs frequencies with gains, and maps them to points. It
 * then asks for the nearest point within 12 units, favoring the current selection. A hit selects
 * that band, consumes the press, and reports a new band position from one drag session for every
 * move until release.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.renlevo.android.model.EqualizerBandPosition
import app.renlevo.android.model.EqualizerCurveInput
import app.renlevo.android.model.EqualizerGraphGeometry
import app.renlevo.android.model.EqualizerGraphPoint
import app.renlevo.android.model.EqualizerGraphPointDrag

private class TapSelectHandler(
    private val sizePx: Double,
    private val bandsState: State<EqualizerCurveInput>,
    private val selectedBandState: State<Int>,
    private val enabledState: State<Boolean>,
    private val onBandSelect: State<(Int) -> Unit>,
    private val onCurveChange: State<(Int, EqualizerBandPosition) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // Geometry is rebuilt for each gesture, so a resize takes effect on the next press.
            val graph = EqualizerGraphGeometry(
                width = size.width / sizePx,
                height = size.height / sizePx,
                inset = 8.0,
            )
            val input = bandsState.value
            // zip stops at the shorter list, so band indices stay aligned with points.
            val bands = input.frequencies.zip(input.gains) { freq, gain ->
                EqualizerBandPosition(frequency = freq, gain = gain)
            }
            val points = bands.map(graph::pointFor)
            val selectedIdx = graph.nearestIndex(
                point = EqualizerGraphPoint(down.position.x / sizePx, down.position.y / sizePx),
                points = points,
                limit = 12.0,
                preferred = selectedBandState.value,
            ) ?: return@awaitEachGesture
            // The session keeps the starting band and the enabled flag for the whole drag.
            val dragSession = EqualizerGraphPointDrag(selectedIdx, bands[selectedIdx], enabledState.value)
            onBandSelect.value(selectedIdx)
            down.consume()
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                // The deltas are measured from the press point each time, so dragTo always
                // receives the total displacement.
                val dx = (change.position.x - down.position.x) / sizePx
                val dy = (change.position.y - down.position.y) / sizePx
                // Every move reports the same selected index, even if the point passes near
                // another band.
                onCurveChange.value(selectedIdx, dragSession.dragTo(dx, dy, graph))
                change.consume()
            }
        }
    }
}
