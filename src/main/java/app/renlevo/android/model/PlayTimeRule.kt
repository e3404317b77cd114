package app.renlevo.android.model

/**
 * Decides whether the timed action is due, with the clock passed in: without a last timestamp the
 * clock is started, the action runs once at least [windowMillis] (one week by default) have passed,
 * and a last timestamp later than now skips.
 */
object PlayTimeRule {
    enum class ScrobbleAction { RUN, START_THE_CLOCK, SKIP }

    fun decide(lastPlayed: Long?, now: Long, isEnabled: Boolean, isBlocked: Boolean, windowMillis: Long = 604_800_000L): ScrobbleAction =
        when {
            // These two are checked before lastPlayed, so a blocked or disabled rule never starts
            // the clock.
            isBlocked -> ScrobbleAction.SKIP
            !isEnabled -> ScrobbleAction.SKIP
            lastPlayed == null -> ScrobbleAction.START_THE_CLOCK
            // A timestamp in the future skips instead of running.
            lastPlayed > now -> ScrobbleAction.SKIP
            // For example, last 0 and now 604_800_000 runs at exactly the default window.
            now - lastPlayed >= windowMillis -> ScrobbleAction.RUN
            else -> ScrobbleAction.SKIP
        }
}
