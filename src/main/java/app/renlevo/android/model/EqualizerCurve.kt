/*
 * Summarises paired decibel and frequency points as either one flat level or the highest and
 * lowest points with their frequencies.
 */
package app.renlevo.android.model

import kotlin.math.abs

sealed interface EqualizerCurve {
    data class Flat(val levelDb: Double) : EqualizerCurve
    data class Shaped(
        val highestDb: Double,
        val highestHz: Double,
        val lowestDb: Double,
        val lowestHz: Double,
    ) : EqualizerCurve

    companion object {
        fun fromPoints(decibels: List<Double>, frequencies: List<Double>): EqualizerCurve {
            // Pairs beyond the shorter list are dropped by zip, and NaN or infinite decibels fail
            // this check and are skipped.
            val points = decibels.zip(frequencies).filter { abs(it.first) <= Double.MAX_VALUE }
            val highest = points.maxByOrNull { it.first } ?: return Flat(0.0)
            val lowest = points.minByOrNull { it.first } ?: return Flat(0.0)
            // A spread under 0.1 dB counts as flat, so 3.05 and 3.0 give Flat(3.025).
            return if (highest.first - lowest.first < 0.1) {
                Flat((highest.first + lowest.first) / 2)
            } else {
                Shaped(highest.first, highest.second, lowest.first, lowest.second)
            }
        }
    }
}
