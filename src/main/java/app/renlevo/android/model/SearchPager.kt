package app.renlevo.android.model

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Infinite scroll state for song search, album search, or artist search. */
class SearchPager(
    private val fetcher: suspend (
        type: LibraryFilter, query: String, offset: Int, limit: Int, filters: List<String>,
    ) -> SearchResults,
) {
    var tracks: List<Track> = emptyList()
        private set
    var albums: List<Album> = emptyList()
        private set
    var artists: List<Artist> = emptyList()
        private set
    var loading: Boolean = false
        private set
    var endReached: Boolean = false
        private set
    var failed: Boolean = false
        private set

    private var type = LibraryFilter.ALL
    private var query = ""
    private var filters: List<String> = emptyList()
    private var offset = 0
    private val seenIds = HashSet<String>()

    // Reset/search bump this so an in-flight append that finishes after a new
    // query lands cannot merge stale results into the fresh list.
    private var generation = 0
    private val _revision = MutableStateFlow(0)
    val revisions: StateFlow<Int> = _revision

    fun reset() {
        generation++
        query = ""
        tracks = emptyList()
        albums = emptyList()
        artists = emptyList()
        offset = 0
        seenIds.clear()
        loading = false
        endReached = false
        failed = false
        bumpRevision()
    }

    private fun bumpRevision() {
        _revision.value = _revision.value + 1
    }

    /** Begin a fresh search of the given type; loads the first page immediately. */
    suspend fun search(type: LibraryFilter, query: String, filters: Set<String>) {
        reset()
        this.type = type
        this.query = query.trim()
        // Sorting makes the filter order stable, so the same set always reaches the fetcher as the
        // same list.
        this.filters = filters.sorted()
        loadNextPage()
    }

    /** Append the next page of the current search; no-op when idle, in flight, or exhausted. */
    suspend fun loadNextPage() {
        // The query was trimmed in search(), so a whitespace-only query never fetches.
        if (!type.isEntityKind || query.isEmpty() || loading || endReached) return

        // Snapshot the request. A load superseded by reset() while it was in flight
        // returns without merging its results and without bumping the revision.
        val gen = generation
        val type = type
        val query = query
        val filters = filters
        val pageOffset = offset
        val pageSize = PAGE_SIZE

        loading = true
        // Observers see loading=true before the fetch suspends.
        bumpRevision()
        try {
            val page = fetcher(type, query, pageOffset, pageSize, filters)
            // reset() already cleared loading and bumped the revision for the new search, so a
            // superseded page is simply dropped.
            if (gen != generation) return

            fun <T> List<T>.appendUnique(
                idOf: (T) -> String,
                existing: List<T>,
            ): List<T> {
                // seenIds.add returns false for an id already merged, so repeats within a page or
                // across overlapping pages are filtered out.
                val unique = filter { seenIds.add(idOf(it)) }
                return existing + unique
            }

            val resultCount = when (type) {
                LibraryFilter.SONGS -> {
                    val before = tracks.size
                    tracks = page.tracks.appendUnique(Track::id, tracks)
                    tracks.size - before
                }
                LibraryFilter.ALBUMS -> {
                    val before = albums.size
                    albums = page.albums.appendUnique(Album::id, albums)
                    albums.size - before
                }
                LibraryFilter.ARTISTS -> {
                    val before = artists.size
                    artists = page.artists.appendUnique(Artist::id, artists)
                    artists.size - before
                }
                LibraryFilter.ALL, LibraryFilter.PLAYLISTS -> 0
            }
            // The offset moves by the full requested size, not by the unique count, so the next
            // request stays aligned with the server's paging even when duplicates were dropped.
            offset += pageSize

            val lastReturned = when (type) {
                LibraryFilter.SONGS -> page.tracks.size
                LibraryFilter.ALBUMS -> page.albums.size
                LibraryFilter.ARTISTS -> page.artists.size
                LibraryFilter.ALL, LibraryFilter.PLAYLISTS -> 0
            }
            // For example, a page of 50 items whose ids were all seen gives resultCount 0 and ends
            // paging; a page of 30 ends it too.
            if (lastReturned < pageSize || resultCount == 0) {
                // A short page means nothing is left; a page without any new id
                // would otherwise be refetched forever.
                endReached = true
            }
        } catch (e: CancellationException) {
            // Only the current search owns the loading flag; the cancellation is rethrown so the
            // coroutine still ends.
            if (gen == generation) {
                loading = false
                bumpRevision()
            }
            throw e
        } catch (_: Throwable) {
            // A failure from a superseded search must not mark the new search as failed.
            if (gen != generation) return
            failed = true
            // Stop scroll-loop retries until reset() starts a new search.
            endReached = true
        }

        if (gen == generation) {
            loading = false
            bumpRevision()
        }
    }

    companion object {
        // Items requested per page.
        private const val PAGE_SIZE = 50
    }
}
