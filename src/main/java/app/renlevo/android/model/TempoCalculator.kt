package app.renlevo.android.model

import kotlin.math.abs

/** The text size steps' ladder, as [app.renlevo.desktop.ResizeActions] names it. */
typealias BitrateLadder = TempoCalculator

/** Fixed set of supported steps, in percent of the default 100. */
object TempoCalculator {
    val instance: TempoCalculator get() = this

    /**
     * Must stay ascending and contain 100: ceil and floor scan by order and use first() and last()
     * as the limits.
     */
    val bitrates = listOf(85, 100, 115, 130, 150)

    /** The step most closely matching [target] (ties broken by proximity to 100). */
    fun nearestBitrate(target: Int): Int =
        bitrates.minWithOrNull(
            compareBy<Int> { bitrateDistance(target, it) }.thenBy { distanceFromDefault(it) },
        ) ?: 100

    /**
     * Steps from the snapped value, not from target: 105 snaps to 100, so the result is 115. At
     * 150 it stays 150.
     */
    fun ceilBitrate(target: Int): Int {
        val base = nearestBitrate(target)
        return bitrates.firstOrNull { it > base } ?: bitrates.last()
    }

    fun floorBitrate(target: Int): Int {
        val base = nearestBitrate(target)
        return bitrates.lastOrNull { it < base } ?: bitrates.first()
    }

    fun hasHigherBitrate(target: Int): Boolean = nearestBitrate(target) < bitrates.last()
    fun hasLowerBitrate(target: Int): Boolean = nearestBitrate(target) > bitrates.first()
    fun isCustomBitrate(target: Int): Boolean = nearestBitrate(target) != 100

    /** [nearestBitrate]/100, the multiplier for [target]. */
    fun ratioOf(target: Int): Double = nearestBitrate(target) / 100.0

    /** Scale [value] by [target]'s ratio. */
    fun scaleByBitrate(value: Double, target: Int): Double = value * ratioOf(target)

    private fun bitrateDistance(target: Int, candidate: Int): Int = abs(candidate - target)
    private fun distanceFromDefault(bitrate: Int): Int = abs(bitrate - 100)
}
