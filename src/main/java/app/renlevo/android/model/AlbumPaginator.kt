package app.renlevo.android.model

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Stateful, append-only paginator for a client side [AlbumListFilter] walk.
 *
 * [pageCount] counts only the albums this paginator actually returned, so the consumer's offset remains a contiguous index into what it holds, and spare matches collected past the end of a page are carried over instead of discarded.
 */
class AlbumPaginator {
    /**
     * Serializes calls, because state is read and written around the suspending loadPage.
     */
    private val mutex = Mutex()
    private var filter: AlbumListFilter = AlbumListFilter()
    private var totalLoaded: Int = 0
    var pageCount: Int = 0
        private set
    private var exhausted: Boolean = false
    private var pending: List<Album> = emptyList()

    suspend fun fetchPage(
        filter: AlbumListFilter,
        offset: Int,
        pageSize: Int,
        source: PageSource,
    ): List<Album> = mutex.withLock {
        // This is the java.util.concurrent type that coroutines treat as cancellation, so callers
        // see a cancelled fetch, not a failure.
        if (offset != 0 && filter != this.filter) {
            // The filter was replaced after this walk began; continuing would append another filter's matches to it.
            throw CancellationException("a filtered walk for a filter that was replaced")
        }

        // Offset 0 always starts a new walk, whatever the previous filter was.
        if (offset == 0) {
            this.filter = filter
            totalLoaded = 0
            pageCount = 0
            exhausted = false
            pending = emptyList()
        }

        // Only an offset equal to what was already returned continues the walk. Stale or repeated
        // offsets get an empty page.
        if (offset != pageCount) {
            return@withLock emptyList()
        }

        // `filtered` accumulates matched albums across source pages until a full response page is held, the source is exhausted, or the scan budget is spent. Any surplus past `pageSize` is carried in `pending`.
        var filtered: List<Album> = pending
        pending = emptyList()
        // The budget is checked before each load, so a call can scan up to pageSize - 1 albums
        // past it.
        var scanned = 0

        // The scan budget is larger once at least one match is held.
        while (filtered.size < pageSize && !exhausted &&
            scanned < (if (filtered.isEmpty()) MAX_SCANNED_ALBUMS else RESCUE_SCANNED_ALBUMS)
        ) {
            val rawPage = try {
                source.loadPage(totalLoaded, pageSize)
            } catch (error: Throwable) {
                // Park the albums this walk already collected so a failed request does not lose them.
                pending = filtered
                throw error
            }

            // totalLoaded is the raw source offset and runs ahead of pageCount, which counts only
            // returned albums.
            totalLoaded += rawPage.size
            scanned += rawPage.size

            if (rawPage.size < pageSize) {
                // A short page is the source's true end, not a tripped safety valve.
                exhausted = true
            }

            // A page can arrive filtered down to nothing; the walk keeps probing until the page fills.
            filtered += rawPage.filter { filter.matches(it) }
        }

        // With pageSize 50 and 73 matches, 50 are returned and 23 carried over. toList copies, so
        // neither list stays a view of the other.
        if (filtered.size > pageSize) {
            pending = filtered.subList(pageSize, filtered.size).toList()
            filtered = filtered.subList(0, pageSize).toList()
        }

        pageCount += filtered.size
        filtered
    }

    fun interface PageSource {
        suspend fun loadPage(offset: Int, pageSize: Int): List<Album>
    }

    companion object {
        const val MAX_SCANNED_ALBUMS = 5_000
        const val RESCUE_SCANNED_ALBUMS = 20_000
    }
}
