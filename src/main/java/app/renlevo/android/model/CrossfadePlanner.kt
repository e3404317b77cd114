package app.renlevo.android.model

/**
 * The fade after a crossfade's deck swap. The deck plays the outgoing track's tail at [plan]'s
 * clock position; the fade is timed to end with that file: the deck holds full gain until
 * [Plan.fadeSeconds] before its end, then fades out on the equal-power curve while the main
 * output fades in. An unknown file length (NaN) fades at once.
 */
object CrossfadePlanner {
    data class Plan(val holdSeconds: Double, val fadeSeconds: Double)

    fun plan(incomingClockPos: Double, incomingFileLen: Double, crossfadeSeconds: Float): Plan {
        val fade = CrossfadeSettings.safeSeconds(crossfadeSeconds).toDouble()
        val remaining = incomingFileLen - incomingClockPos.coerceAtLeast(0.0)
        if (!remaining.isFinite() || remaining <= 0.0) return Plan(0.0, fade)
        return Plan(holdSeconds = (remaining - fade).coerceAtLeast(0.0), fadeSeconds = minOf(fade, remaining))
    }

    /** (deck gain, main gain) at [elapsedSec] after the swap. */
    fun gainsAt(plan: Plan, elapsedSec: Double): Pair<Float, Float> {
        if (elapsedSec < plan.holdSeconds) return 1f to 0f
        if (plan.fadeSeconds <= 0.0) return 0f to 1f
        return CrossfadePolicy.equalPowerGains((elapsedSec - plan.holdSeconds) / plan.fadeSeconds)
    }

    fun isComplete(plan: Plan, elapsedSec: Double): Boolean = elapsedSec >= plan.holdSeconds + plan.fadeSeconds
}
