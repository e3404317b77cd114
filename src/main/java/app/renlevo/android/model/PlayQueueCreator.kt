/*
 * Turns the player's current snapshot into a saved queue, persists it and hands it to the shared
 * reporter so its position keeps updating; it returns null when the snapshot has no current track
 * or an out-of-range position.
 */
package app.renlevo.android.model

object PlayQueueCreator {
    fun isEligible(isSavedPlayQueueEnabled: Boolean, isOffline: Boolean, trackCount: Int): Boolean =
        isSavedPlayQueueEnabled && !isOffline && trackCount > 0

    fun create(
        name: String,
        defaultName: () -> String,
        serpId: String,
        state: SavedPlayQueuePlayerState,
        shuffleMode: ShuffleMode,
        repeatMode: RepeatMode,
        repository: SavedPlayQueueRepository,
        reporter: PlaybackReporter = PlaybackReporter.default,
        now: Long = System.currentTimeMillis(),
    ): SavedPlayQueue? {
        val trimmed = name.trim()
        // A blank or whitespace-only name falls back to defaultName, which is only called in that
        // case.
        val title = if (trimmed.isEmpty()) defaultName() else trimmed
        
        val queue = buildQueue(
            SavedPlayQueue.Companion,
            state = state,
            name = title,
            serpId = serpId,
            shuffleMode = shuffleMode,
            repeatMode = repeatMode,
            updatedAt = now,
        ) ?: return null
        
        // Save must come before startTracking, because tracking looks the queue up by id and
        // onPlaybackUpdate stops tracking when that lookup fails.
        repository.save(queue)
        reporter.startTracking(queue.id, repository, state)
        return queue
    }
}
