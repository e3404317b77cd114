package app.renlevo.android.api

import app.renlevo.android.model.Album
import app.renlevo.android.model.SmallAlbumFilter
import app.renlevo.android.model.RecentSinglesResult
import app.renlevo.android.model.Track
import java.util.concurrent.CancellationException

/**
 * Pages the album list, filters it to the Singles set, optionally keeps only unplayed albums,
 * then concurrently resolves each album's tracks and dedupes them. All track I/O is behind
 * [albumTracks]; a per-album failure is caught and counted.
 */
class AlbumTrackFetcher(
    private val albumTracks: suspend (String) -> List<Track>
) {
    companion object {
        /** Maximum albums to fetch per call (3 pages of 100). */
        private const val PAGE_SIZE = 100
        private const val MAX_PAGES = 3

        /** Maximum concurrent album fetches. */
        private const val ALBUM_CONCURRENCY = 4
    }

    /**
     * Fetch albums from [fetchPage] (a paged API call returning at most `pageSize` albums
     * from a given offset), filter to the Singles set, optionally keep only unplayed, then
     * concurrently resolve each album's tracks.
     *
     * Returns a [RecentSinglesResult] with every track from every successfully-fetched album,
     * deduplicated by ID.
     */
    suspend fun loadTracks(
        unplayedOnly: Boolean,
        fetchPage: suspend (offset: Int, pageSize: Int) -> List<Album>
    ): RecentSinglesResult {
        // 1. Page the album list to collect up to MAX_PAGES * PAGE_SIZE albums.
        val allAlbums = mutableListOf<Album>()
        // Counts raw albums returned, before filterSmallAlbums drops any; e.g. pages of 100, 100
        // and 40 give 240.
        var totalWalked = 0
        // Stays true when all MAX_PAGES pages come back full, so with 300 or more albums the
        // result reports more available.
        var hasMore = true
        var page = 0
        while (page < MAX_PAGES) {
            // Offsets run 0, 100, 200.
            val offset = page * PAGE_SIZE
            val batch = fetchPage(offset, PAGE_SIZE)
            totalWalked += batch.size
            allAlbums.addAll(SmallAlbumFilter.filterSmallAlbums(batch))
            // If the server returned fewer than PAGE_SIZE, there is no further page.
            if (batch.size < PAGE_SIZE) {
                hasMore = false
                break
            }
            page++
        }

        // 2. Optionally keep only unplayed albums (playCount missing or 0).
        val filteredAlbums = if (unplayedOnly) {
            // A null playCount counts as unplayed.
            allAlbums.filter { (it.playCount ?: 0) == 0 }
        } else {
            allAlbums
        }

        // Skips the track stage entirely; nothing can fail, so failedAlbumCount is 0.
        if (filteredAlbums.isEmpty()) {
            return RecentSinglesResult(
                releases = emptyList(),
                tracks = emptyList(),
                scannedReleases = totalWalked,
                reachedScanLimit = hasMore,
                failedReleases = 0
            )
        }

        // 3. Fetch album tracks with bounded concurrency. A per-album failure is caught
        //    and counted.
        val trackPages = ConcurrentMapper.mapConcurrently(
            filteredAlbums,
            concurrency = ALBUM_CONCURRENCY
        ) { album ->
            try {
                TrackPage(albumTracks(album.id))
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being counted as a
                // failed album.
                throw e
            } catch (e: Exception) {
                // Null marks a failure; an album that resolves to an empty list counts as a
                // success.
                TrackPage(null)
            }
        }

        // 4. Merge tracks from every album, deduplicating by ID.
        val seenIds = HashSet<String>()
        val merged = mutableListOf<Track>()
        for (pageOutcome in trackPages) {
            pageOutcome.tracks.orEmpty().forEach { track ->
                if (seenIds.add(track.id)) {
                    merged.add(track)
                }
            }
        }

        val failedCount = trackPages.count { it.tracks == null }
        return RecentSinglesResult(
            releases = filteredAlbums,
            tracks = merged,
            scannedReleases = totalWalked,
            reachedScanLimit = hasMore,
            failedReleases = failedCount
        )
    }
}

/** One album's resolution outcome; `tracks` is null when resolving that album failed. */
private class TrackPage(val tracks: List<Track>?)
