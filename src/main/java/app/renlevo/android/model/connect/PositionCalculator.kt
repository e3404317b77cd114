package app.renlevo.android.model.connect

/**
 * Estimates the playback position from a snapshot and its receive time: advanced by the
 * elapsed time while playing, clamped to the duration when it is known.
 */
object PositionCalculator {
    fun estimatePosition(state: ConnectState, receivedAt: Long, now: Long): Long {
        if (state.status != PlaybackState.PLAYING) return state.positionMs
        // A receive time later than now counts as no elapsed time.
        val elapsed = (now - receivedAt).coerceAtLeast(0)
        val estimated = state.positionMs + elapsed
        // A duration of zero or less means unknown; position 5000, elapsed 3000, duration 6000
        // gives 6000.
        return if (state.durationMs > 0) minOf(estimated, state.durationMs) else estimated
    }
}
