package app.renlevo.android.model

import kotlin.math.abs
import kotlin.math.min

/**
 * abs(position) / maxRange, capped at 1, with a maxRange <= 0 guard
 * (0 when position is zero, else 1).
 */
object RatioCalculator {

    /**
     * Example: a position of -30 with the default 60 gives 0.5, and 90 gives 1.
     */
    fun ratio(position: Float, maxRange: Float = 60f): Float {
        if (maxRange <= 0f) return if (position == 0f) 0f else 1f
        return min(1f, abs(position) / maxRange)
    }
}
