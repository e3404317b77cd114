package app.renlevo.android.model

/**
 * Pure helpers for the paged-section scroll arrows.
 */
object ArrowCalculator {

    /** Which scroll arrows to show. */
    data class Arrows(val left: Boolean, val right: Boolean)

    /** No arrows when the content fits within the viewport. */
    fun arrowsFor(offset: Float, viewport: Float, content: Float): Arrows {
        /**
         * The 1f slack absorbs rounding, so content at most one unit wider than the viewport shows
         * no arrows.
         */
        if (content <= viewport + 1f) return Arrows(left = false, right = false)
        /**
         * E.g. content 300 and viewport 100: right shows while offset < 199, and left once offset
         * > 1.
         */
        return Arrows(left = offset > 1f, right = offset < content - viewport - 1f)
    }

    /** Direction of an arrow tap: forward by one page, backward by one page. */
    enum class Direction { FORWARD, BACKWARD }

    /** Advances one page in the given direction, clamped to `[0, content - viewport]`. */
    fun stepWithin(offset: Float, viewport: Float, content: Float, direction: Direction): Float {
        // Floored at zero so content shorter than the viewport never yields a negative offset.
        val maxOffset = maxOf(0f, content - viewport)
        return when (direction) {
            Direction.FORWARD -> minOf(maxOffset, offset + viewport)
            Direction.BACKWARD -> maxOf(0f, offset - viewport)
        }
    }
}
