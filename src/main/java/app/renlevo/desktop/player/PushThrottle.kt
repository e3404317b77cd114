package app.renlevo.desktop.player

import app.renlevo.android.model.PushDecider
import app.renlevo.android.model.PushDecider.PushDecision

/**
 * Single-slot throttle for the player loop's pushes: [claim] asks
 * [PushDecider] whether the current tick pushes, with [throttleMs]
 * as the interval, and records the last pushed key and time.
 */
class PushThrottle(private val throttleMs: Long) {
    private var lastKey: String? = null
    private var lastTime: Long? = null
    @Volatile private var cancelled = false

    /** Marks the next push as a claiming one; the flag clears once a
     * [PushDecision.PUSH_CLAIMING] push goes out. */
    fun cancel() {
        cancelled = true
    }

    /**
     * The decision for the current tick, for later dispatch
     * outside the throttle. Ticks that don't push record nothing.
     */
    fun claim(pushing: Boolean, key: String?, count: Int, now: Long): PushDecision {
        val last = lastTime
        // No push yet: elapsed is reported as the largest possible interval.
        val elapsed = if (last != null) now - last else Long.MAX_VALUE
        val decision = PushDecider.decide(
            canWrite = pushing,
            hasChanges = key != null && count > 0,
            force = key != lastKey,
            elapsedMillis = elapsed,
            intervalMillis = throttleMs,
            claiming = cancelled
        )
        // Key and time move only on a push, so the interval runs from the last push, not the last
        // tick.
        if (PushDecider.isPushing(decision)) {
            lastKey = key
            lastTime = now
            if (decision == PushDecision.PUSH_CLAIMING) cancelled = false
        }
        return decision
    }
}
