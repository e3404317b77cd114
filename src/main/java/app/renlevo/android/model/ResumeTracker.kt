package app.renlevo.android.model

/**
 * Detects playback that stays at the same position while the player reports playing.
 * After a detection, further ones are suppressed for 15 seconds.
 */
class ResumeTracker {
    /** Recent (time, position) samples of the last 6 seconds. */
    private val recentPoints: ArrayDeque<Pair<Long, Long>> = ArrayDeque()
    /** Time of the last detection, for the cooldown. */
    private var lastTriggerMs: Long? = null

    fun clearHistory() {
        recentPoints.clear()
    }

    /**
     * Records a sample and checks whether playback is stuck.
     * @return true if the player stayed at the same point
     */
    fun recordAndCheck(
        playing: Boolean,
        lastPositionMs: Long,
        positionMs: Long,
        durationMs: Long,
        nowMs: Long,
    ): Boolean {
        // These samples are neither recorded nor used to prune the history.
        if (!playing || positionMs <= 0) return false

        // Recorded before the cooldown check, so the history keeps filling during a cooldown.
        recentPoints.addLast(nowMs to positionMs)
        // Keep only the samples of the last 6 seconds.
        while (recentPoints.isNotEmpty() && nowMs - recentPoints.first().first > 6000) {
            recentPoints.removeFirst()
        }

        // Cooldown after a detection.
        lastTriggerMs?.let { if (nowMs - it < 15000) return false }

        // Never null: the sample just added is 0 ms old and is never pruned.
        val oldest = recentPoints.firstOrNull() ?: return false

        // The samples must cover at least 4 seconds.
        if (nowMs - oldest.first < stalledMinimumElapsed) return false

        // Stuck: within 0.5s of the oldest sample, the last position not more than 5s behind,
        // and not within 5 seconds of the end.
        val isStuck = kotlin.math.abs(positionMs - oldest.second) < 500 && lastPositionMs > positionMs - 5000
        // A duration of 0 or less skips the end check. With 180000, positions from 175000 on never
        // count.
        val reachedEnd = durationMs > 0 && positionMs >= durationMs - 5000
        if (!isStuck || reachedEnd) return false

        // The 15-second cooldown starts only on a detection.
        lastTriggerMs = nowMs
        return true
    }

    companion object {
        /** How long the samples must span before a position counts as stuck. */
        private const val stalledMinimumElapsed: Long = 4000
    }
}
