package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

// Adaptive grid sizing: computes the column count and splits the width exactly
// across that many cells. computeCells is the pure math; AdaptiveCells is the
// GridCells view of it.
data class AdaptiveCells(private val minSize: Dp, private val maxSize: Dp) : GridCells {
    /**
     * Both bounds are converted from dp to pixels at the current density before the integer math.
     */
    override fun Density.calculateCrossAxisCellSizes(availableSize: Int, spacing: Int): List<Int> =
        computeCells(availableSize, spacing, minSize.roundToPx(), maxSize.roundToPx())

    companion object {
        /** Columns = how many of the minimum width (incl. gaps) fit; each gets an equal share of the width. */
        fun computeCells(availableSize: Int, spacing: Int, minPx: Int, maxPx: Int): List<Int> {
            // A zero or negative width or minimum gives one cell, never narrower than zero.
            if (availableSize <= 0 || minPx <= 0) return listOf(availableSize.coerceAtLeast(0))
            // Adding one spacing to each side counts n cells with n-1 gaps, e.g.
            // (1000+10)/(200+10) = 4 columns.
            val cols = ((availableSize + spacing) / (minPx + spacing)).coerceAtLeast(1)
            // The width left after gaps is split evenly and capped at maxPx, e.g. (1000-30)/4 =
            // 242; any remainder pixels go one each to the first cells.
            val free = availableSize - spacing * (cols - 1)
            val size = (free / cols).coerceAtMost(maxPx)
            val extra = if (size < maxPx) free % cols else 0
            return List(cols) { i -> (if (i < extra) size + 1 else size).coerceAtLeast(0) }
        }
    }
}
