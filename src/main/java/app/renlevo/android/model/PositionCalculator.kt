package app.renlevo.android.model

import kotlin.math.max
import kotlin.math.min

/**
 * Picks the position to report from the player's raw position and an effective one, and
 * calculates a clamped position for seek operations.
 *
 * `raw`: the player's current position.
 * `effective`: the position known from elsewhere, or 0 or less when unknown.
 * `playing`: whether the player is playing.
 */
object PositionCalculator {
    // Raw positions up to this many ms count as near zero.
    const val MS = 250L

    fun calculate(playing: Boolean, raw: Long, effective: Long): Long {
        // A negative raw position is treated as 0.
        val position = raw.coerceAtLeast(0L)
        if (playing) return position
        // Even when paused, a raw position above 250 ms is trusted. For example, 400 stays 400,
        // but 100 with an effective 90_000 gives 90_000.
        if (position > MS) return position
        if (effective <= 0L) return position
        // When not playing, a near-zero raw position gives way to a known effective one.
        return effective
    }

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
