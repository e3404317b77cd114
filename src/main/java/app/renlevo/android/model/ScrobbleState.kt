package app.renlevo.android.model

/**
 * Smooths the playback position reported by the player: a restart near zero is not emitted, and
 * forward jumps larger than the elapsed wall time (scaled by the playback [rate]) are either
 * adopted step by step or held back.
 */
class ScrobbleState {
    var position: Long = 0
        private set

    // Segment = last accepted position + its wall time.
    var segmentBase = 0L
        private set
    private var segmentStamp = 0L
    private var fresh = true

    // Position and wall time given to the last anchor(), used to detect a large jump on resume.
    private var anchorPosition: Long? = null
    private var anchorStamp: Long? = null

    // A jump past the window is held here as a candidate; the next poll's advance from it decides
    // whether the segment moves on. [stalled] is set when the jump runs past [advance]'s maxJump.
    var pendingPosition: Long? = null
        private set
    var pendingElapsed: Long = 0L
        private set
    var stalled: Boolean = false
        private set

    var rate: Double = 1.0

    /** Restarts the smoothing. [reportedMs] is the known position, or null when unknown; when
     *  [trackChanged] is set the segment also restarts from zero at [now]. */
    fun anchor(reportedMs: Long?, now: Long, trackChanged: Boolean = false) {
        anchorPosition = reportedMs?.coerceAtLeast(0)
        // The stamp is set only with a known position, so resumeThreshold sees both or neither.
        anchorStamp = reportedMs?.let { now }
        fresh = true
        pendingPosition = null
        pendingElapsed = 0L
        stalled = false
        // A zero segmentBase also forces the next advance to resync.
        if (trackChanged) { segmentBase = 0; segmentStamp = now }
        // An unknown position keeps the last emitted one.
        if (reportedMs != null) position = reportedMs.coerceAtLeast(0)
    }

    /**
     * One poll. [reportedMs] is what the player reports, [now] the wall time, [seeked] whether the
     * user seeked, and [maxJump] the largest position still accepted for a jump (0 = no limit).
     * Returns the position to emit this tick.
     */
    fun advance(reportedMs: Long, now: Long, seeked: Boolean, maxJump: Long): Long {
        // Negative reports count as 0 everywhere below.
        val reported = reportedMs.coerceAtLeast(0)

        // A report near zero while a position is already known is not emitted; the next poll
        // starts a fresh segment.
        val restarted = !seeked && reported <= 250 && position > 0
        // A segmentBase of 0 counts as no segment, so a track change also resyncs.
        val resync = fresh || segmentBase == 0L
        val threshold = if (resync) {
            resumeThreshold(anchorPosition, anchorStamp, now, rate)
        } else null
        // While resyncing, a report past the threshold is ignored: position keeps its old value
        // and the segment is not reset, so the next poll tries again. E.g. anchor 60_000 set 3_000
        // ms ago at rate 1.0 gives threshold 65_000.
        val pastResume = threshold != null && reported > threshold

        if (restarted) {
            fresh = true
        } else if (!pastResume) {
            position = if (!fresh && segmentBase > 0) {
                // Over the window the old segmentBase is emitted instead, so a forward jump only
                // shows once it is adopted.
                if (reported - segmentBase > windowLimit(now - segmentStamp, rate)) segmentBase else reported
            } else {
                reported
            }
        }

        if (!restarted && !pastResume) {
            if (resync) {
                // Resync adopts reported as is and drops the anchor, so the resume check applies
                // only until the first accepted poll.
                segmentBase = reported; segmentStamp = now; fresh = false
                anchorPosition = null
                anchorStamp = null
                pendingPosition = null
                pendingElapsed = 0L
                stalled = false
            } else {
                // A gap below -750 ms matches none of the branches below, so the segment keeps its
                // base while position follows reported.
                val gap = reported - segmentBase
                // E.g. 2_000 ms since segmentStamp at rate 1.0 gives a limit of 3_000.
                val limit = windowLimit(now - segmentStamp, rate)
                if (isWithin(gap, limit)) {
                    segmentBase = reported; segmentStamp = now
                    pendingPosition = null; pendingElapsed = 0L
                    stalled = false
                } else if (gap > limit && isRunaway(reported, maxJump)) {
                    stalled = true
                    pendingPosition = reported
                } else if (gap > limit) {
                    val candidate = pendingPosition
                    // The advance since the previous candidate is checked against wall time since
                    // segmentStamp; e.g. candidate 90_000, reported 90_800, 500 ms at rate 1.0:
                    // 800 ≤ 1_500, so the segment moves on by 800, not to reported.
                    val step = candidate?.let { matchScaled(reported - it, now - segmentStamp, rate) }
                    if (step != null) {
                        segmentBase += step; segmentStamp = now
                        pendingElapsed += step
                        position = segmentBase
                    }
                    // Always replaced, so the next poll measures its advance from this report.
                    pendingPosition = reported
                }
            }
        }
        return position
    }

    companion object {
        /** Accepts an advance of [drift] from the candidate if it is above 50 ms and at most
         *  [dt] + 1 s; returns it, or null. */
        fun matchWindow(drift: Long, dt: Long): Long? =
            if (drift > 50 && drift <= dt.coerceAtLeast(0) + 1000) drift else null

        /** [matchWindow] with [dt] scaled by [rate]. */
        fun matchScaled(drift: Long, dt: Long, rate: Double): Long? =
            matchWindow(drift, scale(dt.coerceAtLeast(0), rate))

        /** The largest accepted advance over [dt]: [dt] scaled by [rate] plus 1 s. */
        fun windowLimit(dt: Long, rate: Double): Long =
            scale(dt, rate) + 1000

        /** The anchor position plus the scaled wall time since the anchor plus 2 s; null when
         *  either anchor value is missing. */
        fun resumeThreshold(anchorPosition: Long?, anchorStamp: Long?, now: Long, rate: Double): Long? {
            if (anchorPosition == null || anchorStamp == null) return null
            return anchorPosition + scale((now - anchorStamp).coerceAtLeast(0), rate) + 2000
        }

        private fun scale(dt: Long, rate: Double): Long {
            val r = PlaybackSpeedUtil.atLeastOne(rate)
            // Any rate other than exactly 1.0 goes through a Double, and the result is truncated
            // toward zero.
            return if (r == 1.0) dt else (dt * r).toLong()
        }

        /** True when a [maxJump] is set and [reported] is more than 1.5 s past it. */
        fun isRunaway(reported: Long, maxJump: Long): Boolean =
            maxJump > 0 && reported > maxJump + 1500

        /** True when [gap] is at most 750 ms behind and at most [windowLimit] ahead. */
        fun isWithin(gap: Long, windowLimit: Long): Boolean = gap >= -750 && gap <= windowLimit
    }
}
