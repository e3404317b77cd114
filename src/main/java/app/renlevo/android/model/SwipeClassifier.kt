package app.renlevo.android.model

import kotlin.math.abs

/**
 * End-of-drag classifier: the sign of the horizontal travel when it beats the
 * threshold and no large vertical travel (over 45% of maxWidth) runs the other
 * way, else the sign of a large vertical travel, else 0.
 */
object SwipeClassifier {

    /** The swipe orientation; only HORIZONTAL is classified. */
    enum class Orientation { HORIZONTAL, VERTICAL }

    fun classify(
        totalHorizontal: Float,
        totalVertical: Float,
        orientation: Orientation,
        maxWidth: Float,
        threshold: Float = 60f,
    ): Int {
        // Vertical orientation always yields 0.
        if (orientation != Orientation.HORIZONTAL) return 0
        // A maxWidth of 0 or below turns vertical dominance off. With maxWidth 400, vertical
        // travel must exceed 180.
        val dominant = maxWidth > 0f && abs(totalVertical) > maxWidth * 0.45f
        // When dominant vertical travel opposes the horizontal sign, the horizontal travel is
        // ignored.
        val crossed = dominant && ((totalVertical < 0f) != (totalHorizontal < 0f))
        return when {
            // Travel exactly at the threshold does not count.
            abs(totalHorizontal) > threshold && !crossed ->
                if (totalHorizontal < 0f) -1 else 1
            // Even in horizontal orientation, this returns the sign of the vertical travel.
            dominant -> if (totalVertical < 0f) -1 else 1
            else -> 0
        }
    }
}
