package app.renlevo.android.model

/**
 * Pure push-policy gate. Decides whether a change should be pushed right now:
 * [canWrite] is the write capability; [hasChanges] is whether there is
 * anything to push; [force] bypasses the time gate; [elapsedMillis] vs
 * [intervalMillis] is the time gate; [claiming] selects the claiming push path.
 */
object PushDecider {

    fun decide(
        canWrite: Boolean,
        hasChanges: Boolean,
        force: Boolean,
        elapsedMillis: Long,
        intervalMillis: Long,
        claiming: Boolean,
    ): PushDecision {
        // Capability and pending changes are checked first, so neither force nor claiming can push
        // without them.
        if (!canWrite) return PushDecision.SKIP_CANNOT_WRITE
        if (!hasChanges) return PushDecision.SKIP_NOTHING_TO_PUSH
        // A claiming push skips the time gate even without force.
        if (claiming) return PushDecision.PUSH_CLAIMING
        // Equal counts pass: 30000 ms elapsed of a 30000 ms interval pushes.
        if (!force && elapsedMillis < intervalMillis) return PushDecision.SKIP_THROTTLED
        return PushDecision.PUSH
    }

    enum class PushDecision {
        PUSH,
        PUSH_CLAIMING,
        SKIP_THROTTLED,
        SKIP_NOTHING_TO_PUSH,
        SKIP_CANNOT_WRITE,
    }

    /** True when the decision allows a push (either path). */
    fun isPushing(decision: PushDecision): Boolean =
        decision == PushDecision.PUSH || decision == PushDecision.PUSH_CLAIMING
}
