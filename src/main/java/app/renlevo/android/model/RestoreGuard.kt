package app.renlevo.android.model

/**
 * Policy for the "resume where you left off" paths, kept free of Android dependencies.
 */
object RestoreGuard {
    /** One-shot flag: session restore must never re-run within the process. */
    @Volatile
    private var claimed = false

    /** True exactly once per process; subsequent callers are refused. */
    @Synchronized
    fun claimOnce(): Boolean {
        // Check and set run under the object's lock, so racing threads cannot both get true.
        if (claimed) return false
        claimed = true
        return true
    }

    /**
     * The still-resumable local queue, or null.
     *
     * - Nothing is restored while a live session is active or busy.
     * - Live tracks are stripped ([LocalSavedQueue.withoutLiveStreams]).
     * - Only resumable entries are kept ([LocalSavedQueue.resumable]).
     * - [PlaybackEndPolicy.isStale] decides whether the remaining queue is offered.
     */
    fun restorableQueue(
        queue: LocalSavedQueue,
        liveSessionActive: Boolean,
        liveSessionBusy: Boolean,
        restoreEnabled: Boolean,
        bootCount: PlaybackEndPolicy.EndedWithStop?,
    ): LocalSavedQueue? {
        // Returns before touching the queue whenever a live session is active or busy.
        if (liveSessionActive || liveSessionBusy) return null
        val persisted = queue.withoutLiveStreams().resumable()
        // An empty queue after filtering returns null without consulting isStale.
        if (persisted.tracks.isEmpty()) return null
        val stale = PlaybackEndPolicy.isStale(
            restoreEnabled,
            bootCount,
            persisted.lastTrackId,
            persisted.savedAtMillis,
        )
        // Returns the filtered queue, never the original one.
        return persisted.takeIf { !stale }
    }
}
