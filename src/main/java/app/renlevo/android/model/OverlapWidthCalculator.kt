package app.renlevo.android.model

import kotlin.math.min

/**
 * Clamps the width of a block so it stays within its tile span,
 * never going below the minimum width.
 */
object OverlapWidthCalculator {
    fun clampWidth(
        startX: Float,
        width: Float,
        tileStartX: Float,
        tileSpanWidth: Float,
        minWidth: Float,
    ): Float {
        val startEdge = tileStartX
        val endEdge = tileStartX + tileSpanWidth

        // Example: tile 0..100, startX 30, width 80, minWidth 20. It ends at 110 > 100, and
        // insetWidth = 100 - 60 = 40 >= 20, so the result is 40.
        val availableWidth = endEdge - startX
        // Block ends before the tile end: keep it whole
        if (startX + width <= endEdge) return width

        // Span width minus twice the block's offset from the tile start
        val insetWidth = tileSpanWidth - 2f * (startX - startEdge)
        // Both branches floor at minWidth, so the result may still run past endEdge.
        return if (insetWidth >= minWidth) {
            // Inset width still reaches minWidth: shrink to it at most
            min(width, insetWidth).coerceAtLeast(minWidth)
        } else {
            // Otherwise shrink to the space left before the tile end, capped at minWidth
            min(width, availableWidth).coerceAtLeast(minWidth)
        }
    }
}
