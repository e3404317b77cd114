package app.renlevo.desktop.scenes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextLayoutResult
import app.renlevo.android.model.CurveMath
import kotlin.math.roundToInt

/**
 * Holder for a [TextLayoutResult]'s first-line metrics.
 *
 * Reads scalar floats out of the first line and publishes a new array
 * into snapshot state only when those scalars actually change.
 */
class FirstLineMetrics internal constructor() {
    private var _metrics by mutableStateOf<FloatArray?>(null)

    fun updateFromLayout(layout: TextLayoutResult) {
        // An empty layout keeps what was published before, or null, so offsets fall back to half
        // height.
        if (layout.lineCount == 0) return
        val lineTop = layout.getLineTop(0)
        val baseline = layout.firstBaseline
        val lineBottom = layout.getLineBottom(0)
        val candidate = floatArrayOf(lineTop, baseline, lineBottom)
        // Compared by content, so an unchanged first line publishes nothing and reading layouts
        // are not re-run.
        if (!candidate.contentEquals(_metrics)) {
            _metrics = candidate
        }
    }

    /**
     * Baseline offset INSIDE this cell, given the cell's measured
     * height; half the height until metrics are known. Snapshot read ‚Äî
     * calling this from a layout lambda subscribes the calling layout
     * to publishes.
     */
    fun toBaselineOffset(cellHeight: Int): Int {
        val m = _metrics ?: return cellHeight / 2
        // Indices follow the packing order in updateFromLayout: top, baseline, bottom.
        return CurveMath.computeOffset(
            cellHeight.toFloat(),
            m[0],
            m[1],
            m[2],
        ).roundToInt()
    }
}
