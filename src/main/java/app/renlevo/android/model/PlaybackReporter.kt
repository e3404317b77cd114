package app.renlevo.android.model

import kotlin.math.abs

/**
 * Mirrors the live player state into the saved queue it was started for, so the saved position
 * stays current. Writes are throttled by [intervalMs] of elapsed-position change and forced when
 * the current track changes.
 */
class PlaybackReporter(
    private val intervalMs: Long = 5_000L,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Volatile so queueId can be read without the lock. Every write happens inside a synchronized
    // method.
    @Volatile
    var queueId: String? = null
        private set
    private var repo: SavedPlayQueueRepository? = null
    private var version: Long = 0L
    private var trackIds: List<String> = emptyList()
    private var index: Int = 0
    private var pendingIndex: Int = 0
    private var pending: SavedPlayQueuePlayerState? = null
    private var idle = true
    private var lastReportedMediaId: String? = null
    private var lastReportedElapsedMs: Long = -1L
    private var awaitingQueueSync: Boolean = false
    private var awaitingSyncStartedAt: Long = Long.MIN_VALUE

    /** Begin attributing player updates to [queueId], backed by [repo]. */
    @Synchronized
    fun startTracking(queueId: String, repo: SavedPlayQueueRepository, state: SavedPlayQueuePlayerState) {
        // Switching queues flushes the previous queue's pending snapshot to its own repo before
        // the fields are overwritten.
        if (this.queueId != null) reset()
        this.queueId = queueId
        this.repo = repo
        version = state.playRequestCount
        trackIds = state.queueIds
        val savedQueue = repo.findById(queueId)
        index = savedQueue?.let { TrackIndexFinder.resolveIndex(it) } ?: 0
        // Updates are only trusted once every track in the player's queue belongs to the saved queue
        awaitingQueueSync = savedQueue == null || !containsAllTrackIds(state.queueIds, savedQueue)
        // Starts the sync wait clock. Tracking stops on the first unmatched update once more than
        // 60 s have passed.
        awaitingSyncStartedAt = now()
        pending = null
        idle = true
        // This is the write baseline, so the first update writes only if the track changed, the
        // position moved by intervalMs, or playback is active.
        lastReportedMediaId = state.currentTrackId
        lastReportedElapsedMs = state.elapsedMs
    }

    /** Write any pending snapshot, then stop tracking. */
    @Synchronized
    fun reset() {
        flushReport()
        queueId = null
        repo = null
        pending = null
    }

    /**
     * Applies a player-state snapshot to the tracked saved queue. While waiting for the player's
     * queue to match the saved one, updates are ignored and tracking stops after
     * [AWAITING_SYNC_TIMEOUT_MS]. Tracking also stops when the snapshot has an empty queue or
     * belongs to neither the known play request nor the known queue.
     *
     * @param isPlaying when true, pending progress is written immediately.
     */
    @Synchronized
    fun onPlaybackUpdate(state: SavedPlayQueuePlayerState, isPlaying: Boolean) {
        val id = queueId ?: return
        val currentRepo = repo
        val savedQueue = currentRepo?.findById(id)

        // If the queue was removed or no repo is set, tracking is dropped without a flush, since
        // there is nothing to write to.
        if (currentRepo == null || savedQueue == null) {
            queueId = null
            repo = null
            pending = null
            return
        }

        if (awaitingQueueSync) {
            if (!containsAllTrackIds(state.queueIds, savedQueue)) {
                if (now() - awaitingSyncStartedAt > AWAITING_SYNC_TIMEOUT_MS) {
                    reset()
                }
                return
            }
            awaitingQueueSync = false
            version = state.playRequestCount
            trackIds = state.queueIds
        }

        // A snapshot is kept if either the play request count or the queue id list still matches.
        // Only when both have changed is it treated as a different queue.
        val sameRequest = state.playRequestCount == version
        val sameQueue = state.queueIds == trackIds
        if (state.queueIds.isEmpty() || (!sameRequest && !sameQueue)) {
            reset()
            return
        }

        version = state.playRequestCount
        trackIds = state.queueIds

        val mediaId = state.currentTrackId
        val mapped = mediaId?.let {
            TrackIndexFinder.indexNearest(it, savedQueue.trackIds, saved = index)
        }
        // If the track is absent or not found in the saved queue, any earlier pending snapshot
        // stays as it is and is written only while playing.
        if (mediaId == null || mapped == null) {
            if (isPlaying) flushReport()
            return
        }

        index = mapped
        // Kept apart from index so flushReport always writes the index that belongs to pending.
        pendingIndex = index
        pending = state
        idle = false

        val mediaChanged = mediaId != lastReportedMediaId
        // abs makes seeks count too. With intervalMs 5000 and a last report at 10,000 ms, both
        // 15,000 and 5,000 trigger a write.
        val intervalExceeded = abs(state.elapsedMs - lastReportedElapsedMs) >= intervalMs
        if (isPlaying || mediaChanged || intervalExceeded) {
            flushReport()
        }
    }

    private fun flushReport() {
        // idle means nothing new since the last write, so repeated flushes do not rewrite the same
        // snapshot.
        if (idle) return
        val id = queueId ?: return
        val currentRepo = repo ?: return
        val saved = pending ?: return
        val trackId = saved.currentTrackId ?: return
        currentRepo.updatePlayback(
            id = id,
            index = pendingIndex,
            trackId = trackId,
            title = saved.currentTitle,
            artist = saved.currentArtist,
            coverArtId = saved.coverArtId,
            elapsedSeconds = saved.elapsedMs / 1000.0,
            updatedAt = now(),
        )
        idle = true
        lastReportedMediaId = trackId
        lastReportedElapsedMs = saved.elapsedMs
    }

    companion object {
        /**
         * Shared instance that PlayQueueCreator.create uses by default.
         */
        val default = PlaybackReporter()

        fun instance(): PlaybackReporter = default
        private const val AWAITING_SYNC_TIMEOUT_MS: Long = 60_000L

        private fun containsAllTrackIds(activeQueueIds: List<String>, savedQueue: SavedPlayQueue): Boolean {
            // An empty active queue never counts as contained; `all {}` is vacuously true on empty.
            if (activeQueueIds.isEmpty()) return false
            // A hash set keeps the check linear in the size of the active queue.
            val savedIdsSet = savedQueue.trackIds.toHashSet()
            return activeQueueIds.all { savedIdsSet.contains(it) }
        }
    }
}
