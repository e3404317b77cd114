package app.renlevo.android.model

import kotlin.math.max
import kotlin.math.min

/**
 * Calculates a clamped position for seek operations.
 */
object PositionCalculator {
    fun clampPosition(current: Long, deltaMs: Long, durationMs: Long): Long {
        val newPosition = current + deltaMs
        // Duration may be unknown (0 or negative);
        // allow any non-negative position in that case.
        if (durationMs <= 0) return max(0L, newPosition)
        // Keep the position 250 ms before the end.
        val maxPosition = maxOf(0L, durationMs - 250)
        // For example, current 59 900, delta 10 000 and duration 60 000 give 59 750. A duration
        // under 250 clamps the position to 0.
        return min(max(0L, newPosition), maxPosition)
    }
}
