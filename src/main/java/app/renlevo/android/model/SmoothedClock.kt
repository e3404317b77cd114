/*
 * Smooths playback positions. Each smooth call takes the latest reported position, extrapolates it
 * by elapsed time and the playback rate, and eases the output toward that target. Positions are
 * held in milliseconds as doubles. setRate may be called at any time, and rate is the only
 * volatile field.
 */
package app.renlevo.android.model

import kotlin.math.abs

/** Turns sparse playback position reports into a steadily advancing position. */
class SmoothedClock(private val nanoSource: () -> Long = System::nanoTime) {
    @Volatile
    private var rate = 1.0
    private var started = false
    private var smoothedNanos = 0.0
    private var lastRawNanos = 0L
    /**
     * Long.MIN_VALUE makes the very first report count as new, so its arrival time is recorded.
     */
    private var lastInputMs = Long.MIN_VALUE
    private var inputRawNanos = 0L

    fun setRate(playbackSpeed: Double) {
        rate = playbackSpeed
    }

    fun smooth(positionMs: Long, advance: Boolean): Long {
        val nowNanos = nanoSource()
        if (positionMs != lastInputMs) {
            lastInputMs = positionMs
            inputRawNanos = nowNanos
        }
        // When paused or on the first call, the output resets to the raw position and no
        // extrapolation is done.
        if (!advance || !started) {
            started = true
            smoothedNanos = positionMs.toDouble()
            lastRawNanos = nowNanos
            return positionMs
        }
        val inputAgeMs = (nowNanos - inputRawNanos) / 1_000_000.0
        // A stale report freezes the clock instead of extrapolating further.
        if (inputAgeMs >= PLAYER_INPUT_HOLD_LIMIT_MS) {
            lastRawNanos = nowNanos
            return smoothedNanos.toLong()
        }
        val dtMs = (nowNanos - lastRawNanos) / 1_000_000.0
        // The rate is read once, so one call uses a single value throughout.
        val currentRate = rate
        val predictedMs = smoothedNanos + dtMs * currentRate
        val targetMs = positionMs + inputAgeMs * currentRate
        val errorMs = targetMs - predictedMs
        // Large drifts jump straight to the target; small ones are eased in without going backwards.
        val corrected = if (abs(errorMs) > PLAYER_LARGE_ERROR_SNAP_MS) {
            targetMs
        } else {
            // Example: smoothed 10_000, 16 ms elapsed, rate 1, report 10_050 of age 0 gives a
            // prediction of 10_016 and an error of 34. That error is capped at 1.6, giving
            // 10_017.6.
            val followed = predictedMs + errorMs.coerceIn(-(dtMs * PLAYER_MAX_FOLLOW_FRACTION), dtMs * PLAYER_MAX_FOLLOW_FRACTION)
            // Small corrections never move backwards, but the large-error snap above can.
            if (followed < smoothedNanos) smoothedNanos else followed
        }
        smoothedNanos = corrected
        lastRawNanos = nowNanos
        return smoothedNanos.toLong()
    }

    companion object {
        private const val PLAYER_INPUT_HOLD_LIMIT_MS = 1000.0
        private const val PLAYER_LARGE_ERROR_SNAP_MS = 1000.0
        private const val PLAYER_MAX_FOLLOW_FRACTION = 0.1
    }
}
