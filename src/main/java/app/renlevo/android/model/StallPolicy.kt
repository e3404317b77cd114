package app.renlevo.android.model

import java.util.Locale

/**
 * Decisions for playback stalls.
 *
 *   WAIT     - not enough stall time yet, or the player is still buffering; do nothing
 *   RETRY    - re-prepare the current item
 *   SKIP     - give up on this track and move to another one
 *   GIVE_UP  - give up and leave the player paused
 */
object StallPolicy {

    /** Stall time after which waiting stops. */
    const val STALL_DEADLINE_MS = 30_000L

    /** Retries before giving up on a track. */
    const val MAX_STALL_RETRIES = 1

    /** Retries before giving up in repeat-one; that mode never skips. */
    const val MAX_REPEAT_ONE_RETRIES = 2

    /** Skips in a row after which the policy gives up. */
    const val MAX_SKIPS_PER_RUN = 3

    /** Upper bound for the time counted from one tick to the next. */
    const val STALL_TICK_GAP_CAP_MS = 5_000L

    enum class StallAction { WAIT, RETRY, SKIP, GIVE_UP }

    /**
     * Without [allowSkip], retries come first; with it, the track is skipped when
     * possible and given up otherwise.
     */
    fun decide(
        stallMs: Long,
        retries: Int,
        repeatMode: RepeatMode,
        isBuffering: Boolean,
        canSkip: Boolean,
        skipsInARow: Int,
        allowSkip: Boolean,
    ): StallAction {
        // Buffering is checked first, so it waits however long the stall has lasted.
        if (isBuffering) return StallAction.WAIT
        if (stallMs < STALL_DEADLINE_MS) return StallAction.WAIT
        if (!allowSkip) {
            // The first retry happens at retries 0, and repeat-one also retries at 1; after that
            // it moves on.
            val cap = if (repeatMode == RepeatMode.ONE) MAX_REPEAT_ONE_RETRIES else MAX_STALL_RETRIES
            if (retries < cap) return StallAction.RETRY
            // Repeat-one never moves on to another track.
            if (repeatMode == RepeatMode.ONE) return StallAction.GIVE_UP
            // After three skips in a row the run ends in GIVE_UP.
            return if (canSkip && skipsInARow < MAX_SKIPS_PER_RUN) StallAction.SKIP else StallAction.GIVE_UP
        }
        // With skipping allowed there are no retries at all.
        if (repeatMode == RepeatMode.ONE) return StallAction.GIVE_UP
        if (!canSkip || skipsInARow >= MAX_SKIPS_PER_RUN) return StallAction.GIVE_UP
        return StallAction.SKIP
    }

    /**
     * First index after [currentIndex] and below [count] where [predicate] holds. With
     * [wrapAround], the search continues from 0 up to [currentIndex]. Null when nothing matches.
     */
    fun indexOfMatch(
        currentIndex: Int,
        count: Int,
        wrapAround: Boolean,
        predicate: (Int) -> Boolean,
    ): Int? {
        // With current 3 and count 5 this checks 4, then 0, 1 and 2; the current index is never
        // checked.
        for (i in currentIndex + 1 until count) if (predicate(i)) return i
        if (!wrapAround) return null
        for (i in 0 until minOf(currentIndex, count)) if (predicate(i)) return i
        return null
    }

    /**
     * True when the position moved forward since [prevMs] by more than zero and by at
     * most four [tickInterval]s plus one second.
     */
    fun isWithinSeekWindow(prevMs: Long?, nowMs: Long, tickInterval: Long): Boolean {
        // The first tick after the history is cleared never counts as advancing.
        if (prevMs == null) return false
        val tickGapMs = nowMs - prevMs
        // A negative interval counts as 0, which leaves a window of 1 to 1000 ms. An interval of
        // 1000 accepts a forward move of up to 5000 ms.
        val tickIntervalElapsedMs = tickInterval.coerceAtLeast(0L)
        return tickGapMs > 0L && tickGapMs <= tickIntervalElapsedMs * 4L + 1000L
    }

    /**
     * Log line for a stall decision. With [unreachable] the line is marked
     * `unreachable=true` and, on SKIP, names the target ("next" when there is none).
     */
    fun describe(
        action: StallAction,
        track: String,
        waitedMs: Long,
        retries: Int,
        skips: Int,
        unreachable: Boolean,
        target: Int?,
    ): String {
        // Locale.ROOT always gives a '.' separator, so 1500 ms becomes "1.5".
        val waited = String.format(Locale.ROOT, "%.1f", waitedMs / 1000.0)
        val unreachDesc = if (unreachable) buildString {
            append(" unreachable=true")
            // The target is named only for SKIP; GIVE_UP stays paused.
            if (action == StallAction.SKIP) append(" target=${target ?: "next"}")
        } else ""
        return when (action) {
            StallAction.RETRY -> "[STALL_RETRY] track=$track waited=${waited}s retry=$retries"
            // SKIP and GIVE_UP share a tag and differ only in action=.
            StallAction.SKIP -> "[STALL_GAVE_UP] track=$track waited=${waited}s retries=$retries action=skip$unreachDesc skipsInARow=$skips"
            StallAction.GIVE_UP -> "[STALL_GAVE_UP] track=$track waited=${waited}s retries=$retries action=pause$unreachDesc skipsInARow=$skips"
            StallAction.WAIT -> "[STALL_WAIT] track=$track waited=${waited}s"
        }
    }

    /**
     * Stall state across position ticks. [nominalTickMs] is counted for a tick that has
     * no earlier tick time to measure from.
     */
    class StallTracker(private val nominalTickMs: Long) {
        /** Stall time accumulated for the current track. */
        private var stallMs = 0L
        /** Retries for the current track. */
        private var retries = 0
        /** Skips in a row. */
        private var skipsInARow = 0

        // Outcome of the last decision, rendered by [describe].
        private var lastAction: StallAction = StallAction.WAIT
        private var lastStallMs = 0L
        private var lastRetries = 0
        private var lastSkipsInARow = 0
        private var lastSkipAllowed = false
        var target: Int? = null
            private set

        private var trackIndex: Any? = null
        private var position: Long? = null
        private var timestamp: Long? = null

        /** Whether the last tick found the position advancing normally. */
        var unreachable: Boolean = false
            private set

        /** Forgets the last tick's time and position. */
        fun clearTickHistory() {
            timestamp = null
            position = null
        }

        /** Forgets the last tick and the accumulated stall time. */
        fun reset() {
            clearTickHistory()
            stallMs = 0L
        }

        /** Drops the accumulated stall time and the last position. */
        fun clearStallTimer() {
            stallMs = 0L
            position = null
        }

        /** Like [reset], and also clears the skip counter. */
        fun resetSkipStreak() {
            reset()
            skipsInARow = 0
        }

        fun clearLastPosition() {
            position = null
        }

        fun resetSkipCount() {
            skipsInARow = 0
        }

        /**
         * Evaluates one position tick. Stall time accumulates while [stalled] is set and
         * [playing] is not; once [StallPolicy.STALL_DEADLINE_MS] is reached the decision is
         * returned and recorded for [describe]. A normally advancing position clears the counters.
         * [targetProvider] is asked only when [allowStalledSkip] is set.
         */
        fun onTick(
            stalled: Boolean,
            playing: Boolean,
            trackIdx: Any?,
            currentPosMs: Long,
            nowMs: Long,
            repeatMode: RepeatMode,
            skipPlanned: Boolean,
            allowStalledSkip: Boolean,
            targetProvider: () -> Int?,
        ): StallAction {
            unreachable = false
            // Only the tick history is cleared here. The accumulated stall time survives, and the
            // next stalled tick counts the nominal tick.
            if (!stalled || playing || trackIdx == null) {
                clearTickHistory()
                return StallAction.WAIT
            }
            // Time since the previous tick, capped; the nominal tick when there was none.
            val tickGapMs = timestamp?.let { (nowMs - it).coerceIn(0L, StallPolicy.STALL_TICK_GAP_CAP_MS) }
                ?: nominalTickMs
            timestamp = nowMs
            // The skip streak is not reset here, so it spans track changes.
            if (trackIdx != this.trackIndex) {
                // The track changed: restart the stall counters.
                this.trackIndex = trackIdx
                stallMs = 0L
                retries = 0
            }
            val previousPosition = position
            position = currentPosMs
            // The window scales with the measured gap; with a 1000 ms gap, a move of 1 to 5000 ms
            // counts as playing.
            if (StallPolicy.isWithinSeekWindow(previousPosition, currentPosMs, tickGapMs)) {
                unreachable = true
                stallMs = 0L
                retries = 0
                skipsInARow = 0
                return StallAction.WAIT
            }
            // With a 500 ms nominal tick, 60 stalled ticks reach the 30 s deadline.
            stallMs += tickGapMs
            if (stallMs < StallPolicy.STALL_DEADLINE_MS) return StallAction.WAIT
            // The target provider is asked only at the deadline. When skipping is allowed, canSkip
            // just means a target exists.
            val target = if (allowStalledSkip) targetProvider() else null
            val action = StallPolicy.decide(
                stallMs, retries, repeatMode, isBuffering = false,
                canSkip = if (allowStalledSkip) target != null else skipPlanned,
                skipsInARow = skipsInARow,
                allowSkip = allowStalledSkip,
            )
            if (action == StallAction.WAIT) return StallAction.WAIT
            lastSkipAllowed = allowStalledSkip
            lastAction = action
            lastSkipsInARow = skipsInARow
            // A target is kept only for an actual SKIP.
            this.target = if (action == StallAction.SKIP) target else null
            lastStallMs = stallMs
            // Every decision restarts the timer, so the next one needs another full 30 s.
            stallMs = 0L
            when (action) {
                StallAction.RETRY -> {
                    // The log shows the new count, so the first retry reads retry=1.
                    retries++
                    lastRetries = retries
                }
                StallAction.SKIP -> {
                    // The new track starts without retries, and the log shows the incremented
                    // streak.
                    skipsInARow++
                    lastRetries = retries
                    lastSkipsInARow = skipsInARow
                    retries = 0
                }
                StallAction.GIVE_UP -> {
                    lastRetries = retries
                    lastSkipsInARow = skipsInARow
                    // A give-up ends the run, so the next stall starts with no retries and no
                    // skips.
                    retries = 0
                    skipsInARow = 0
                }
                StallAction.WAIT -> Unit
            }
            return action
        }

        /** Log line for the last decision taken by [onTick]. */
        fun describe(track: String): String =
            StallPolicy.describe(
                lastAction, track, lastStallMs, lastRetries, lastSkipsInARow,
                unreachable = lastSkipAllowed,
                target = target,
            )
    }
}
