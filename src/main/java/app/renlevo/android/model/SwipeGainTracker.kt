/*
 * Tracks one drag. Once the drag passes a minimum distance, it locks to horizontal or vertical and
 * turns horizontal movement into an octave-scaled value. The direction is never reset, so each
 * gesture needs a new tracker.
 */
package app.renlevo.android.model

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.ranges.ClosedFloatingPointRange

class SwipeGainTracker(
    private val startFrequency: Float,
    private val minimumDistance: Double,
) {
    enum class SwipeDirection { VERTICAL, HORIZONTAL }

    var direction: SwipeDirection? = null
        private set
    private var startPosition = 0.0

    fun trackHorizontalGain(positionX: Double, positionY: Double): Float? {
        if (direction == null) {
            if (sqrt(positionX * positionX + positionY * positionY) < minimumDistance) return null
            direction = directionOf(positionX, positionY)
            // Horizontal distance is measured from the point where the direction locked.
            startPosition = positionX
        }
        if (direction != SwipeDirection.HORIZONTAL) return null
        return scaleGain(startFrequency, positionX - startPosition)
    }

    companion object {
        fun directionOf(positionX: Double, positionY: Double): SwipeDirection =
            if (abs(positionX) > abs(positionY) * 1.5) SwipeDirection.HORIZONTAL else SwipeDirection.VERTICAL

        fun scaleGain(
            startFrequency: Float,
            horizontalDistance: Double,
            pointsPerOctave: Double = 40.0,
            gainRange: ClosedFloatingPointRange<Float> = EqualizerGraphGeometry.DEFAULT_GAIN_RANGE,
        ): Float = (startFrequency * 2.0.pow(horizontalDistance / pointsPerOctave)).toFloat()
            .coerceIn(gainRange)
    }
}
