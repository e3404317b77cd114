/*
 * Scales a gain by two raised to shift/80, so a shift of 80 doubles it, then clamps it into the
 * range; a non-finite shift only clamps.
 */
package app.renlevo.android.model

import kotlin.math.pow
import kotlin.ranges.ClosedFloatingPointRange

object EqualizerGainCalculator {
    fun applyGainShift(
        gain: Float,
        shift: Double,
        range: ClosedFloatingPointRange<Float> = EqualizerGraphGeometry.DEFAULT_GAIN_RANGE
    ): Float {
        if (!shift.isFinite()) return gain.coerceIn(range)
        return (gain * 2.0.pow(shift / 80.0)).toFloat().coerceIn(range)
    }
}
