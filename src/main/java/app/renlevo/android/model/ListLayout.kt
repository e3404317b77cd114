/*
 * Holds fade curves as lists of (position, level) points, plus the arithmetic that places a list's
 * fade ramp. applyCurve bends a normalized value into a ramp level. ListGeometry.create turns a
 * size and an item size into a rounded aspect and an optional ramp start, which comes from
 * quantizedRatio and is capped so that start plus 0.1 stays at or below 0.95.
 */
package app.renlevo.android.model

import kotlin.math.min
import kotlin.math.roundToLong

object ListLayout {
    val curveWide = listOf(0f to 1f, 0.42f to 1f, 0.64f to 0.55f, 0.84f to 0.14f, 1f to 0f)
    val curveTight = listOf(0f to 1f, 0.36f to 1f, 0.58f to 0.4f, 0.78f to 0.08f, 0.94f to 0f)
    val curvePeak = listOf(0f to 0f, 0.3f to 0.7f, 0.72f to 0.7f, 1f to 0f)

    /** A filled hero's fade into the page: the longer ramp on a dark page, the shorter on a light one. */
    val heroFadeDark get() = curveWide
    val heroFadeLight get() = curveTight

    fun listSize(growMore: Boolean): Int? = BitrateLimiter.getBitrateLimit(growMore)

    fun rampFraction(tightAspect: Boolean): Double = if (tightAspect) 0.25 else 0.4

    fun applyCurve(tightAspect: Boolean, base: Double): Double {
        val ramp = rampFraction(tightAspect)
        val u = UnitCurve.normalize(base)
        // Above the midpoint the level falls linearly from ramp to 0 at u = 1; below it, the level
        // rises to 0.9 at u = 0. With ramp 0.4, u = 0.75 gives 0.2 and u = 0.25 gives 0.65.
        return if (u >= 0.5) ramp * (1 - (u - 0.5) / 0.5) else ramp + (0.9 - ramp) * (0.5 - u) / 0.5
    }

    fun maxLevel(growRound: Boolean): Double = if (growRound) 0.6 else 0.75

    fun normalizedPosition(base: Double, position: Double): Double {
        if (position <= base || base >= 1) return 0.0
        // With base 0.2 and position 0.6 this gives 0.4 / 0.8 = 0.5; the guard above also avoids
        // dividing by zero when base is 1.
        return ((position - base) / (1 - base)).coerceIn(0.0, 1.0)
    }

    // Ratio rounded to two decimals; null when it leaves no room for the 0.1 ramp below 0.95
    fun quantizedRatio(rawSize: Double, itemSize: Double, growRound: Double?): Double? {
        if (rawSize <= 0 || itemSize <= 0) return null
        val capped = if (growRound != null) min(rawSize, growRound) else rawSize
        val snapped = ((capped / itemSize) * 100).roundToLong() / 100.0
        if (snapped + 0.1 > 0.95) return null
        return snapped
    }

    data class ListGeometry(val aspect: Double, val rampStart: Double?) {
        fun computeRampEnd(): Double = rampStart?.let { minOf(it + 0.1, 1.0) } ?: 1.0

        companion object {
            fun create(bitrateLimit: Double, itemSize: Double, growMore: Double?): ListGeometry? =
                if (bitrateLimit <= 0 || itemSize <= 0) null else {
                    ListGeometry(
                        aspect = ((bitrateLimit / itemSize) * 10).roundToLong() / 10.0,
                        rampStart = ListLayout.quantizedRatio(bitrateLimit, itemSize, growMore),
                    )
                }
        }
    }
}
