/*
 * Decides whether playback may advance on its own, and measures elapsed play time that pauses with
 * the clock. canAutoAdvance needs every player flag to allow it, plus valid progress.
 * PausableStopwatch adds up time through the injected nowMs.
 */
package app.renlevo.android.model

/** Playback progress guards. */
object PlaybackGuards {
    /** True for `file:` URIs and for absolute paths without a scheme. */
    fun isLocalFilePath(path: String?): Boolean {
        if (path.isNullOrBlank()) return false
        val scheme = path.substringBefore(':', missingDelimiterValue = "").lowercase()
        return scheme == "file" ||
            (!path.contains("://") && path.startsWith("/"))
    }

    fun isValidProgress(progressSeconds: Double, durationSeconds: Double): Boolean {
        // Durations that are NaN, infinite or 10 seconds or less always fail.
        if (!durationSeconds.isFinite() || durationSeconds <= 10) return false
        if (progressSeconds.isNaN()) return false
        return progressSeconds < 1.0
    }

    fun canAutoAdvance(
        hasReadyPlayer: Boolean,
        isCurrentActive: Boolean,
        isBuffering: Boolean,
        isSeeking: Boolean,
        hasPlaybackError: Boolean,
        autoAdvanceEnabled: Boolean,
        progressSeconds: Double,
        durationSeconds: Double,
    ): Boolean =
        hasReadyPlayer &&
            isCurrentActive &&
            !isBuffering &&
            !isSeeking &&
            !hasPlaybackError &&
            autoAdvanceEnabled &&
            isValidProgress(progressSeconds, durationSeconds)

    /** Elapsed time from a start position that only advances while the clock is running. */
    class PausableStopwatch(private val nowMs: () -> Long) {
        private var baseSeconds: Double = 0.0
        private var accumulated: Double = 0.0
        private var startedAtMs: Long? = null
        private var rate: Double = 1.0

        fun reset() {
            baseSeconds = 0.0
            accumulated = 0.0
            startedAtMs = null
        }

        fun start(at: Double, isClockRunning: Boolean) {
            // A non-finite start position makes every later elapsedSeconds return infinity.
            baseSeconds = if (at.isFinite()) maxOf(0.0, at) else Double.POSITIVE_INFINITY
            accumulated = 0.0
            startedAtMs = if (isClockRunning) nowMs() else null
        }

        fun setRunning(running: Boolean) {
            // accrue banks the running segment first, so setRunning(true) while running does not
            // count time twice.
            accrue()
            startedAtMs = if (running) nowMs() else null
        }

        // Example: start(5.0, true) at 1000 ms, then setRunning(false) at 3000 ms, gives 5 + 2 = 7
        // seconds.
        fun elapsedSeconds(): Double {
            val segment = startedAtMs?.let { started ->
                (maxOf(0L, nowMs() - started) / 1000.0) * rate
            } ?: 0.0
            return baseSeconds + accumulated + segment
        }

        private fun accrue() {
            val started = startedAtMs ?: return
            accumulated += (maxOf(0L, nowMs() - started) / 1000.0) * rate
            startedAtMs = nowMs()
        }
    }
}
