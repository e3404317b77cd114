package app.renlevo.android.api

import app.renlevo.android.model.Album
import app.renlevo.android.model.DedupingPager
import app.renlevo.android.model.Genre

/**
 * Client-side genre aggregation derived from albums.
 */
object GenreAggregator {

    /**
     * Tallies, per genre, the albums carrying it and their song counts, counting each album at most once.
     *
     * Pages are requested from [fetchPage] with the sorted genre names until the pager reports the end.
     *
     * @param genreNames the genres to request. Empty ⇒ the result of [emptyFallback] is returned instead.
     * @param pageSize the page size passed to [fetchPage] and to the pager.
     */
    suspend fun aggregateGenres(
        genreNames: Collection<String>,
        pageSize: Int,
        emptyFallback: suspend () -> List<Genre>,
        fetchPage: suspend (offset: Int, size: Int, genres: List<String>?) -> List<Album>
    ): List<Genre> {
        if (genreNames.isEmpty()) return emptyFallback()
        val requested = genreNames.sorted()
        val counts = mutableMapOf<String, Int>()
        val songCounts = HashMap<String, Int>()
        val dedup = DedupingPager(pageSize)
        var offset = 0
        while (true) {
            val page = fetchPage(offset, pageSize, requested)
            // Albums repeated across pages are dropped by id, and distinct() keeps an album that
            // lists a genre twice from counting twice.
            dedup.dedupeBy(page) { it.id }.forEach { album ->
                album.genresList.distinct().forEach { g ->
                    counts[g] = (counts[g] ?: 0) + 1
                    // A null songCount adds 0; e.g. a 12-song album tagged Rock and Pop adds 12 to
                    // both.
                    songCounts[g] = (songCounts[g] ?: 0) + (album.songCount ?: 0)
                }
            }
            // Checked after tallying, so the final page is still counted.
            if (dedup.isReachedEnd) break
            // Advance by the size of the returned page, not the requested size.
            offset += page.size
        }
        return counts.map { (name, albums) ->
            Genre(name = name, albumCount = albums, songCount = songCounts[name])
        }
    }

}
