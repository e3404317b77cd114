/*
 * Moves a 0..1 slider value by one step, either snapped to a 50-step grid or moved continuously.
 * adjustValue takes the larger in magnitude of the negated increment and the range as delta. When
 * that value is a whole number of at least 1, the value snaps. Otherwise delta is multiplied by
 * ten and applied as delta / 500.
 */
package app.renlevo.android.model

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Slider value math.
 */
object SliderMath {
    fun adjustValue(value: Float, range: Float, increment: Float): Float {
        if (!range.isFinite() || !increment.isFinite()) {
            return value
        }

        val whole = isWholeStep(stepHint = increment, rangeHint = range)
        val direction = -increment.toDouble()

        if (whole) {
            val delta = largerMagnitude(direction, range.toDouble())
            return stepValue(value, delta, steered = false)
        }

        val delta = largerMagnitude(direction, range.toDouble()) * 10.0
        return stepValue(value, delta, steered = true)
    }

    fun largerMagnitude(first: Double, second: Double): Double =
        if (abs(first) >= abs(second)) first else second

    fun isWholeStep(stepHint: Float, rangeHint: Float): Boolean {
        val source = if (abs(stepHint) >= abs(rangeHint)) stepHint else rangeHint
        if (!source.isFinite() || abs(source) < 1.0f) {
            return false
        }
        return source == source.toInt().toFloat()
    }

    /**
     * Steered steps move continuously by delta / 500; otherwise the value snaps
     * to the next of 50 discrete steps in the direction of [delta].
     */
    fun stepValue(value: Float, delta: Double, steered: Boolean): Float {
        if (!delta.isFinite() || delta == 0.0) {
            return value
        }

        // A non-finite value restarts from 1.0, the top of the range.
        val current = if (value.isFinite()) value.coerceIn(0.0f, 1.0f) else 1.0f
        if (steered) {
            // Example: delta 3.0 adds 0.006, and the result is clamped to 0..1.
            return (current + delta / STEER_RANGE).coerceIn(0.0, 1.0).toFloat()
        }

        val index = current * DITHER_DIVISIONS
        val snapped = if (delta > 0.0) {
            // Example: value 0.5 gives index 25. Stepping up gives floor(25.05) + 1 = 26, or 0.52.
            // Stepping down gives ceil(24.95) - 1 = 24, or 0.48.
            floor(index + TIE_HALF) + 1.0f
        } else {
            ceil(index - TIE_HALF) - 1.0f
        }
        return snapped.coerceIn(0.0f, DITHER_DIVISIONS) / DITHER_DIVISIONS
    }


    private const val TIE_HALF = 0.05f

    private const val DITHER_DIVISIONS = 50.0f

    private const val STEER_RANGE = 500.0
}
