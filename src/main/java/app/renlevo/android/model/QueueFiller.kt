/*
 * Builds a queue from the seed track, then tracks loaded by its id, then, if few were kept, tracks
 * loaded by its display artist, then genre pages via TrackFilter.fillFromPages. Loader errors
 * other than cancellation become empty batches, so a failing source only shortens the queue.
 */
package app.renlevo.android.model

import java.util.concurrent.CancellationException

/** Builds a queue of tracks around a seed track. */
object QueueFiller {
    /**
     * Pool size at or below which more sources are tried: count/4, but at least 1, so a count of
     * 50 gives 12.
     */
    fun fetchThreshold(count: Int): Int = maxOf(1, count / 4)

    /**
     * Start with the seed track, add tracks loaded for its id, then tracks loaded for its artist
     * when the pool is still small, then genre tracks ([TrackFilter.fillFromPages]).
     */
    suspend fun fillQueue(
        track: Track,
        trackLoader: suspend (trackId: String, count: Int) -> List<Track>,
        artistLoader: suspend (artistId: String, count: Int) -> List<Track>,
        count: Int = 50,
        excluded: Set<String>? = null,
        genreLoader: (suspend (genre: String, offset: Int) -> List<Track>)? = null,
    ): List<Track> {
        val result = arrayListOf(track)
        val seen = hashSetOf(track.id)
        fun append(batch: List<Track>) {
            val kept = TrackFilter2.excludeAlbums2(batch, excluded)
            for (song in SessionHolder.empty.filterSnoozed(kept)) {
                // Stops the rest of the batch once the cap is reached; a count below 1 still
                // leaves the seed in the result.
                if (result.size >= count) return
                // seen rejects duplicates across batches, including the seed itself.
                if (seen.add(song.id)) {
                    result.add(song)
                }
            }
        }

        append(fetchOrEmpty { trackLoader(track.id, count) })
        if (result.size <= fetchThreshold(count)) {
            ArtistNormalizer.displayArtist(track)?.let { artist ->
                append(fetchOrEmpty { artistLoader(artist, count) })
            }
        }
        TrackFilter.fillFromPages(
            pool = result,
            seen = seen,
            targetSize = count,
            minPool = fetchThreshold(count),
            genre = track.genre,
            genreLoader = genreLoader,
        )
        return result
    }

    private suspend fun fetchOrEmpty(block: suspend () -> List<Track>): List<Track> =
        try {
            block()
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation still propagates.
            throw cancelled
        } catch (_: Throwable) {
            emptyList()
        }
}
