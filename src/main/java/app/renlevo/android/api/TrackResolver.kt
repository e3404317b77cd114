package app.renlevo.android.api

import app.renlevo.android.model.LocalSavedQueue
import app.renlevo.android.model.StartResolver
import app.renlevo.android.model.Track
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves queued track ids, with a timeout on the current track and a fallback lookup.
 */
object TrackResolver {

    /**
     * Resolve [ids] into tracks: look up the current target ([currentId]) with
     * [primaryLookup] under a timeout; on a timeout or a retryable failure all ids go
     * through [fallbackLookup]. Otherwise every id is resolved with [primaryLookup],
     * reusing the current track, and an empty result also falls back.
     */
    suspend fun resolveTracks(
        ids: List<String>,
        currentId: String,
        timeoutMs: Long,
        primaryLookup: suspend (String) -> Track?,
        fallbackLookup: suspend (String) -> Track?,
    ): List<Track> {
        if (ids.isEmpty()) return emptyList()

        // The scope has no parent Job, so a failing lookup never cancels the caller, and
        // cancelling the caller does not cancel this lookup.
        val deferredResult = CoroutineScope(coroutineContext.minusKey(Job)).async {
            try {
                Result.success(primaryLookup(currentId))
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so it is never mistaken for a lookup failure.
                if (throwable is CancellationException) throw throwable
                Result.failure(throwable)
            }
        }

        val currentResult = try {
            // Null means only a timeout, because the async block always returns a non-null Result.
            withTimeoutOrNull(timeoutMs) { deferredResult.await() }
        } finally {
            // This deferred is not a child of the caller, so it is cancelled here by hand;
            // otherwise a timed-out lookup keeps running.
            if (!deferredResult.isCompleted) deferredResult.cancel()
        }

        // Stop here if the calling coroutine was cancelled meanwhile.
        coroutineContext.ensureActive()

        // Fall back on a timeout or a retryable failure; any other failure only leaves
        // the current track unresolved.
        if (currentResult == null) return lookupTracks(ids, fallbackLookup)
        // After a non-retryable failure, currentTrack stays null and the current id is looked up
        // again below, which calls downloadFn a second time.
        val failure = currentResult.exceptionOrNull()
        if (failure != null && RetryPolicy.isRetryable(failure)) {
            return lookupTracks(ids, fallbackLookup)
        }
        val currentTrack = currentResult.getOrNull()

        val resolved = ConcurrentMapper.mapConcurrently(ids) { trackId ->
                if (trackId == currentId && currentTrack != null) {
                    currentTrack
                } else {
                    // A throwing lookup counts as a missing track.
                    try {
                        primaryLookup(trackId)
                    } catch (throwable: Throwable) {
                        if (throwable is CancellationException) throw throwable
                        null
                    }
                }
            }
        // The result is empty only when every primary lookup failed or returned null.
        return resolved.ifEmpty { lookupTracks(ids, fallbackLookup) }
    }

    /**
     * Resolve the tracks of [queue] again. Returns null when the queue is empty or no
     * start can be found, otherwise the queue rebuilt from the resolved tracks with an
     * adjusted index and position.
     */
    suspend fun resolveQueue(
        queue: LocalSavedQueue,
        timeoutMs: Long = 5_000,
        downloadFn: suspend (String) -> Unit,
        matchFn: suspend (Track) -> Boolean,
    ): LocalSavedQueue? {
        if (queue.tracks.isEmpty()) return null
        // Clamps a stale saved index; with 5 tracks, 7 becomes 4 and -1 becomes 0.
        val currentIndex = queue.index.coerceIn(queue.tracks.indices)
        val currentId = queue.tracks[currentIndex].id

        // Index the queue's tracks by id.
        val byId = queue.tracks.associateBy { it.id }
        val ids = queue.tracks.map { it.id }
        // getValue cannot throw here because every id comes from queue.tracks; with duplicate ids,
        // the last track with that id is used.
        val resolved = resolveTracks(
            ids = ids,
            currentId = currentId,
            timeoutMs = timeoutMs,
            // The current track is passed to downloadFn before it is returned.
            primaryLookup = { id ->
                if (id == currentId) downloadFn(id)
                byId.getValue(id)
            },
            fallbackLookup = { id -> byId[id]?.takeIf { matchFn(it) } },
        )

        // Find the start index and position within the resolved tracks.
        val startPick = StartResolver.resolveStart(
            sourceIds = resolved.map { it.id },
            targetIds = queue.tracks.map { it.id },
            startIndex = currentIndex,
            startId = currentId,
            startPositionMs = queue.positionMs,
        ) ?: return null
        val newIndex = startPick.index
        return queue.copy(
            tracks = resolved,
            index = newIndex,
            positionMs = startPick.positionMs,
            currentTrackId = resolved[newIndex].id,
        )
    }

    private suspend fun lookupTracks(
        ids: List<String>,
        lookup: suspend (String) -> Track?,
    ): List<Track> = ConcurrentMapper.mapConcurrently(ids) { trackId ->
        lookup(trackId)
    }
}
