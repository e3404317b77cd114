package app.renlevo.android.model

/**
 * Estimates where a track playing on another device currently is: the saved queue position is
 * projected forward by the wall time since the queue last changed, when that queue describes the
 * same track and changed recently. Otherwise the reported position is used.
 */
object PositionEstimator {
    /** Longest time since the last queue change that is still projected forward. */
    private const val MAX_PROJECTION_MS = 3 * 60 * 1000L

    /**
     * Best-known position for a remotely-played track.
     * @param entry now-playing metadata (for track id and the reported position fallback)
     * @param queue the server queue for that player, if available
     * @param nowMs wall-clock now (epoch ms)
     */
    fun estimatePosition(entry: NowPlayingEntry, queue: SavedQueue?, nowMs: Long): Long {
        // The entry's own position is preferred over the queue's; 0 when neither is known.
        val base = entry.positionMs ?: queue?.positionMs ?: 0L
        // A paused session's position does not advance.
        if (entry.state.equals("paused", ignoreCase = true)) return base
        if (queue == null || queue.changedAtMs == null) return base
        // Only project the queue once it describes this track.
        if (queue.currentId != entry.track.id) return base
        val elapsed = nowMs - queue.changedAtMs
        // A change time in the future or more than three minutes back falls back to base.
        if (elapsed < 0 || elapsed > MAX_PROJECTION_MS) return base
        // Projects from the queue's position, not base; e.g. 30_000 saved 5_000 ms ago gives
        // 35_000.
        var pos = queue.positionMs + elapsed
        // Never project past the track's end; cap to duration when known.
        val durMs = entry.track.duration?.let { it * 1000L }
        if (durMs != null && durMs > 0) pos = pos.coerceAtMost(durMs)
        return pos
    }
}
