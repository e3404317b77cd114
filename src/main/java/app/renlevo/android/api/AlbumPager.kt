/*
 * Serves windows of a paged album list, fetching pages on demand through a PageFetcher and caching
 * what has been assembled. loadRange runs under a mutex, so calls are serialised and share the
 * cache, counters and held-back group. A request at offset 0 clears the cache and starts from the
 * source's first item. Later offsets reuse the cache and fetch more pages until the window is
 * filled or the source runs dry.
 */
package app.renlevo.android.api

import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumGrouper
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AlbumPager(
    private var source: PageFetcher? = null,
) {
    private val albums = mutableListOf<Album>()
    private var pending: List<Album> = emptyList()
    private var loadedCount = 0
    private var exhausted = false
    private var generation = 0
    private val mutex = Mutex()

    suspend fun loadRangeWith(offset: Int, count: Int, fetcher: PageFetcher): List<Album> {
        source = fetcher
        return loadRange(offset, count)
    }

    suspend fun loadRange(offset: Int, count: Int): List<Album> = mutex.withLock {
        if (count <= 0) return@withLock emptyList()
        if (offset == 0) reset()
        val currentGeneration = generation
        // Each fetch asks for count items starting at loadedCount, not just the shortfall. With
        // offset 0 and count 20, a full page of 20 whose last group is held back leaves fewer than
        // 20 albums, so a second page is fetched at start 20.
        while (albums.size < offset + count && !exhausted) {
            // With no fetcher the pager is marked exhausted, so later calls return only cached
            // albums until an offset-0 call resets it.
            val fetcher = source ?: run {
                exhausted = true
                break
            }
            val requestedStart = loadedCount
            val page = fetcher.fetchPage(requestedStart, count)
            // Drop the page if the pager was reset or advanced meanwhile.
            if (generation != currentGeneration || requestedStart != loadedCount) break
            appendPage(page, count)
        }

        albums.subList(
            offset.coerceAtMost(albums.size),
            (offset + count).coerceAtMost(albums.size),
        ).toList()
    }

    private fun reset() {
        generation += 1
        albums.clear()
        pending = emptyList()
        loadedCount = 0
        exhausted = false
    }

    private fun appendPage(page: List<Album>, requestedCount: Int) {
        loadedCount += page.size
        // A short page ends the source, which also releases the held-back group below. A page of
        // 12 for count 20 marks the source exhausted.
        if (page.size < requestedCount) exhausted = true

        // The last group is held back until the source is exhausted, as the next page may extend it.
        val groups = AlbumGrouper.groupAdjacentByArtist(pending + page).toMutableList()
        pending = if (exhausted) emptyList() else groups.removeLastOrNull().orEmpty()
        groups.forEach { group -> albums += AlbumGrouper.sortByYear(group) }
    }

    fun interface PageFetcher {
        suspend fun fetchPage(start: Int, count: Int): List<Album>
    }
}
