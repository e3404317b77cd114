package app.renlevo.android.model

/**
 * Builds a saved queue entry from a live queue snapshot. Captures the queue plus the current
 * position snapshot. Returns null when the current track id is missing or the position is out
 * of range.
 */
fun buildQueue(
    companion: SavedPlayQueue.Companion,
    state: SavedPlayQueuePlayerState,
    name: String,
    serpId: String,
    shuffleMode: ShuffleMode,
    repeatMode: RepeatMode,
    updatedAt: Long,
): SavedPlayQueue? {
    val trackId = state.currentTrackId ?: return null
    val count = state.queueIds.size
    val idx = state.position
    // position must index into queueIds. An empty queue always fails here, since 0 >= 0.
    if (idx < 0 || idx >= count) return null

    return companion.create(
        name = name,
        sourceLabel = serpId,
        trackIds = state.queueIds,
        index = state.position,
        lastTrackId = trackId,
        lastTrackTitle = state.currentTitle,
        lastTrackArtist = state.currentArtist,
        coverArtId = state.coverArtId,
        positionSeconds = (state.elapsedMs / 1000.0).coerceAtLeast(0.0),
        shuffleMode = shuffleMode,
        repeatMode = repeatMode,
        savedAtMs = updatedAt,
        updatedAtMs = updatedAt,
    )
}
