/*
 * Loads tracks for many albums in parallel through a caller-supplied loader, with up to four
 * coroutines claiming album indices under one mutex. Each album gets two attempts, and results are
 * merged in album order with duplicate track ids dropped. Albums whose load yields null are
 * reported as failed, and an optional target count stops new claims once enough tracks have
 * arrived.
 */
package app.renlevo.android.model

import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shared helper to load all tracks for a list of albums.
 */
object TrackBatchLoader {
    /**
     * failedAlbumIds holds only albums whose loader returned null or threw twice; albums never
     * claimed after the target was reached appear in neither list.
     */
    data class Result(
        val tracks: List<Track>,
        val failedAlbumIds: List<String>,
    )

    suspend fun loadTracks(
        albums: List<Album>,
        targetCount: Int? = null,
        loader: suspend (String) -> List<Track>?,
    ): Result {
        val albumIds = albums.map { it.id }
        if (albumIds.isEmpty()) return Result(emptyList(), emptyList())

        /**
         * Slots are indexed like albumIds, so the merge below keeps input order whichever worker
         * finishes first.
         */
        val perAlbum = MutableList(albumIds.size) { null as List<Track>? }
        val succeeded = MutableList(albumIds.size) { false }
        var nextIndex = 0
        var loadedTrackCount = 0
        val mutex = Mutex()

        // Up to 4 workers pull album indices until all are taken or the target count is reached
        coroutineScope {
            repeat(minOf(4, albumIds.size)) {
                launch {
                    while (true) {
                        val idx = mutex.withLock {
                            // The target is checked only before claiming, so loads already in
                            // flight still finish and the result can exceed targetCount.
                            if (targetCount != null && loadedTrackCount >= targetCount) return@launch
                            if (nextIndex >= albumIds.size) return@launch
                            nextIndex++
                        }
                        val tracks = retryLoad(loader, albumIds[idx])
                        mutex.withLock {
                            perAlbum[idx] = tracks
                            succeeded[idx] = true
                            loadedTrackCount += tracks?.size ?: 0
                        }
                    }
                }
            }
        }

        val result = mutableListOf<Track>()
        val failedAlbumIds = mutableListOf<String>()
        val seenIds = HashSet<String>()
        for (i in albumIds.indices) {
            // Albums never claimed stay false and are skipped.
            if (succeeded[i]) {
                val albumTracks = perAlbum[i]
                if (albumTracks == null) {
                    failedAlbumIds.add(albumIds[i])
                } else {
                    albumTracks.forEach { track ->
                        if (seenIds.add(track.id)) {
                            result.add(track)
                        }
                    }
                }
            }
        }
        return Result(result, failedAlbumIds)
    }

    private suspend fun retryLoad(
        loader: suspend (String) -> List<Track>?,
        albumId: String,
    ): List<Track>? {
        // There are two immediate attempts, and a null return counts as success and is not
        // retried.
        repeat(2) {
            try {
                return loader(albumId)
            } catch (cancelled: CancellationException) {
                // Rethrowing lets coroutine cancellation propagate instead of being swallowed as a
                // failed attempt.
                throw cancelled
            } catch (_: Exception) {
                // Continue to next retry
            }
        }
        return null
    }
}
