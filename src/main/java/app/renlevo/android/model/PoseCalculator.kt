package app.renlevo.android.model

import kotlin.math.abs

/**
 * A card's pose from its offset: the angle is signed opposite the normalized
 * offset (up to 38 degrees) and the scale shrinks by up to 12%. The rest pose
 * (angle 0, scale 1) is returned when isDragging is set or direction is not positive.
 */
object PoseCalculator {

    data class Pose(val angleDegrees: Float, val scale: Float)

    fun computePose(offset: Float, direction: Float, isDragging: Boolean): Pose {
        /**
         * A direction of 0 or below would divide by zero below.
         */
        if (isDragging || direction <= 0f) return Pose(0f, 1f)
        /**
         * Example: offset 50 over direction 100 gives norm 0.5, angle -19 and scale 0.94. Larger
         * offsets stay at the limits.
         */
        val norm = (offset / direction).coerceIn(-1f, 1f)
        return Pose(angleDegrees = -norm * 38f, scale = 1f - abs(norm) * 0.12f)
    }
}
