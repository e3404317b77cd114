/*
 * Maps band frequency and gain to pixel coordinates inside a margin, using a logarithmic frequency
 * axis and a linear gain axis with the highest gain at the top. Drags use the inverse mappings to
 * turn pointer offsets back into frequency and gain. Hit tests call nearestIndex against points
 * built by pointFor.
 */
package app.renlevo.android.model

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt
import kotlin.ranges.ClosedFloatingPointRange

data class EqualizerGraphGeometry(
    val width: Double,
    val height: Double,
    val inset: Double,
    val frequencyRange: ClosedFloatingPointRange<Float> = EqualizerSettings.audibleFrequencyRangeHz,
    val gainRange: ClosedFloatingPointRange<Float> = DEFAULT_GAIN_RANGE
) {
    /**
     * Kept at least 1 so later divisions never divide by zero when the inset takes up the whole
     * size.
     */
    private val innerWidth: Double get() = (width - inset * 2.0).coerceAtLeast(1.0)
    private val innerHeight: Double get() = (height - inset * 2.0).coerceAtLeast(1.0)
    private val logFrequencySpan: Double
        get() = ln(frequencyRange.endInclusive.toDouble()) - ln(frequencyRange.start.toDouble())

    fun frequencyToX(frequency: Double): Double =
        if (frequency > 0 && logFrequencySpan > 0) {
            // Over 20 to 20000 Hz, 632 Hz lands about halfway across, because its logarithm lies
            // midway between the two ends.
            inset + (ln(frequency) - ln(frequencyRange.start.toDouble())) / logFrequencySpan * innerWidth
        } else {
            inset
        }

    fun xToFrequency(x: Double): Float {
        // Inverse of frequencyToX; positions left or right of the drawing area clamp to the range
        // ends.
        val raw = exp(ln(frequencyRange.start.toDouble()) + ((x - inset) / innerWidth) * logFrequencySpan).toFloat()
        return raw.coerceIn(frequencyRange.start, frequencyRange.endInclusive)
    }

    fun gainToY(gain: Double): Double {
        val span = (gainRange.endInclusive - gainRange.start).toDouble()
        // An empty or inverted gain range places every gain at the vertical centre.
        if (!(span > 0)) return height / 2
        return inset + (gainRange.endInclusive - gain) / span * innerHeight
    }

    fun shiftGain(gain: Float, dy: Double): Float {
        val span = (gainRange.endInclusive - gainRange.start).toDouble()
        // Negated because y grows downward, so dragging up raises gain: with an inner height of
        // 240 and a span of 24, dy of -10 gives +1.0.
        val delta = -(dy / innerHeight) * span
        return (gain + GainFormatter.roundToTenth(delta.toFloat())).coerceIn(gainRange.start, gainRange.endInclusive)
    }

    fun pointFor(position: EqualizerBandPosition): EqualizerGraphPoint =
        EqualizerGraphPoint(frequencyToX(position.frequency.toDouble()), gainToY(position.gain.toDouble()))

    // Picks the closest point within the limit; when distances are within 0.5 of each other, the preferred index wins.
    fun nearestIndex(
        point: EqualizerGraphPoint,
        points: List<EqualizerGraphPoint>,
        limit: Double,
        preferred: Int?
    ): Int? {
        var best: Int? = null
        var bestDistance = 0.0
        points.forEachIndexed { index, candidate ->
            val dx = candidate.x - point.x
            val dy = candidate.y - point.y
            val distance = sqrt(dx * dx + dy * dy)
            // Points beyond the limit are skipped, so null means no point was within reach.
            if (distance > limit) return@forEachIndexed

            val current = best
            if (current == null) {
                best = index
                bestDistance = distance
            } else {
                val nearlyNearest = abs(distance - bestDistance) < 0.5
                if (distance < bestDistance - 0.5 || (nearlyNearest && preferred == index)) {
                    best = index
                    bestDistance = distance
                }
            }
        }
        return best
    }

    companion object {
        val DEFAULT_GAIN_RANGE: ClosedFloatingPointRange<Float> = -12f..12f
    }
}
