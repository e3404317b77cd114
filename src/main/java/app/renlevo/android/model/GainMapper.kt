/*
 * Converts between gain values and vertical pixel positions on the equalizer graph, with the
 * range's top gain at the top inset.
 */
package app.renlevo.android.model

import kotlin.ranges.ClosedFloatingPointRange

object GainMapper {
    /** Gain → y pixel. */
    fun toPosition(
        gain: Float,
        graphHeight: Double,
        inset: Double,
        gainRange: ClosedFloatingPointRange<Float> = EqualizerGraphGeometry.DEFAULT_GAIN_RANGE,
    ): Double {
        val span = (gainRange.endInclusive - gainRange.start).toDouble()
        // A zero, negative or NaN span places every gain at mid-height.
        if (!(span > 0.0)) return graphHeight / 2
        // With a range of -12..12, height 200 and inset 10, 0 dB lands at 10 + 12/24·180 = 100.
        return inset + (gainRange.endInclusive - gain) / span * (graphHeight - 2 * inset).coerceAtLeast(1.0)
    }

    /** Drag y → gain (inverse of [toPosition]). */
    fun toGain(
        y: Double,
        graphHeight: Double,
        inset: Double,
        gainRange: ClosedFloatingPointRange<Float> = EqualizerGraphGeometry.DEFAULT_GAIN_RANGE,
    ): Float {
        // Drags above or below the drawable area clamp to the range's ends.
        val ratio = ((y - inset) / (graphHeight - 2 * inset).coerceAtLeast(1.0)).coerceIn(0.0, 1.0)
        val span = gainRange.endInclusive - gainRange.start
        return (gainRange.endInclusive - ratio.toFloat() * span).coerceIn(gainRange)
    }
}
