package app.renlevo.android.model

/**
 * Pure helpers that classify a position against a track's duration and a threshold.
 */
object PlaybackDecider {
    /**
     * HONOURED means the position is nearer the threshold cutoff. IGNORED means it is at the full
     * duration while playback was past the threshold.
     */
    enum class Verdict {
        HONOURED,
        IGNORED,
        UNDECIDED
    }

    /**
     * Tolerance in seconds for the distance from the full duration:
     * 1% of [durationSec], but at least 2 s.
     */
    fun toleranceFor(durationSec: Double): Double = maxOf(2.0, durationSec * 0.01)

    /**
     * Returns [Verdict.HONOURED] when [persistedPositionSec] is closer to
     * `durationSec - thresholdSec` than to [durationSec], [Verdict.IGNORED] when it lies
     * within [toleranceFor] of [durationSec] and [playingPositionSec] is at least
     * [thresholdSec], and [Verdict.UNDECIDED] otherwise. Non-finite or non-positive
     * durations and positions, and thresholds below 15 s or not below the duration,
     * always give [Verdict.UNDECIDED].
     */
    fun decide(
        persistedPositionSec: Double?,
        playingPositionSec: Double?,
        durationSec: Double,
        thresholdSec: Double,
    ): Verdict {
        if (!durationSec.isFinite() || durationSec <= 0.0) {
            return Verdict.UNDECIDED
        }
        if (!thresholdSec.isFinite() || thresholdSec < 15.0 || thresholdSec >= durationSec) {
            return Verdict.UNDECIDED
        }
        if (persistedPositionSec != null && persistedPositionSec.isFinite() && persistedPositionSec > 0.0) {
            // Example: duration 200 s and threshold 30 s give a cutoff of 170 s. A position of 180
            // is 10 from the cutoff and 20 from full, so HONOURED. A position of 199 is 1 from
            // full, within the tolerance of 2 s.
            val nearTerminalCutoffSec = durationSec - thresholdSec
            val distFromFull = kotlin.math.abs(persistedPositionSec - durationSec)
            val distFromCutoff = kotlin.math.abs(persistedPositionSec - nearTerminalCutoffSec)
            // Strict comparison: a position exactly midway is not honoured.
            if (distFromCutoff < distFromFull) {
                return Verdict.HONOURED
            }
            // Outside the tolerance around the full duration nothing is decided.
            if (distFromFull > toleranceFor(durationSec)) {
                return Verdict.UNDECIDED
            }
            if (playingPositionSec != null && playingPositionSec.isFinite() && playingPositionSec >= thresholdSec) {
                return Verdict.IGNORED
            }
        }

        return Verdict.UNDECIDED
    }

    /**
     * Converts the millisecond inputs to seconds and runs [decide]; [durationMs] is only used
     * when positive, and is passed on a second time only when [wasPlayingAtCapture] is set.
     *
     * @return [wallClockMs] when the verdict is [Verdict.IGNORED], otherwise `null`
     *         (also when [wallClockMs] is not positive).
     */
    fun shouldIgnore(
        wallClockMs: Long,
        durationMs: Long?,
        wasPlayingAtCapture: Boolean,
        nowMs: Long,
    ): Long? {
        if (wallClockMs <= 0L) return null
        val durationSec = if (durationMs != null && durationMs > 0L) {
            durationMs / 1_000.0
        } else {
            null
        }
        // Arguments are remapped here. The duration in seconds serves as both positions, nowMs as
        // the duration and wallClockMs as the threshold. Example: wallClockMs 30_000, nowMs
        // 200_000 and durationMs 199_000 while playing give IGNORED. A wallClockMs under 15_000
        // always gives null.
        val verdict = decide(
            persistedPositionSec = durationSec,
            playingPositionSec = if (wasPlayingAtCapture) durationSec else null,
            durationSec = nowMs / 1_000.0,
            thresholdSec = wallClockMs / 1_000.0,
        )
        return if (verdict == Verdict.IGNORED) wallClockMs else null
    }
}
