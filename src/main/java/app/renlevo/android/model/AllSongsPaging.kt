/*
 * Computes paging windows and fetch rules for loading all songs, sorts tracks newest-first by
 * their created timestamp, and gathers tracks from album pages. In collectTracks, fetchPage
 * supplies album pages and each page goes through a BatchPager keyed by album id. transform then
 * turns the albums into track lists, and shouldFetchMore decides whether to request another page.
 */
package app.renlevo.android.model

import java.time.Instant
import java.time.OffsetDateTime

object AllSongsPaging {
    data class AllSongsPage(
        val query: String,
        val songCount: Int,
        val songOffset: Int,
    )

    /**
     * Pages backward from the end: total 95, loaded 40 and pageSize 20 give remaining 55, offset
     * 35 and count 20, while loaded 80 gives offset 0 and count 15. The result is null when
     * nothing remains or pageSize is not positive.
     */
    fun nextPage(total: Int, loaded: Int, pageSize: Int): AllSongsPage? {
        val remaining = total - loaded.coerceAtLeast(0)
        if (remaining <= 0 || pageSize <= 0) return null
        val songOffset = (remaining - pageSize).coerceAtLeast(0)
        val songCount = remaining - songOffset
        return AllSongsPage("", songCount, songOffset)
    }

    fun usesDateAdded(order: LoadOrder): Boolean = order == LoadOrder.DATE_ADDED

    fun firstPage(songOffset: Int, songCount: Int): AllSongsPage =
        AllSongsPage("", songCount.coerceAtLeast(1), songOffset.coerceAtLeast(0))

    fun shouldFetchMore(count: Int, limit: Int, lastPageSize: Int): Boolean =
        count < limit && lastPageSize >= 20

    // Newest first; tracks without a parseable date go last, ties keep the reversed input order.
    fun sortByDateAdded(tracks: List<Track>): List<Track> =
        tracks
            .reversed()
            .map { it to parseInstant(it.created) }
            .withIndex()
            .sortedWith { a, b ->
                val da = a.value.second
                val db = b.value.second
                when {
                    // Comparing db to da reverses the natural Instant order, so later instants
                    // sort first.
                    da != null && db != null && da != db -> db.compareTo(da)
                    da == null && db != null -> 1
                    da != null && db == null -> -1
                    else -> a.index.compareTo(b.index)
                }
            }
            .map { it.value.first }

    suspend fun collectTracks(
        limit: Int,
        fetchPage: suspend (offset: Int, loaded: Int) -> List<Album>,
        transform: suspend (List<Album>) -> List<List<Track>>,
    ): List<Track> {
        val result = ArrayList<Track>()
        val seenTrackIds = LinkedHashSet<String>()
        var offset = 0
        var batchSize = 20
        val pager = BatchPager(pageSize = 20)
        // batchSize starts at 20, so the first fetch happens whenever limit is positive. The loop
        // ends on a page of fewer than 20 albums, on an empty page or on an empty dedupeBy result,
        // and offset advances by the raw page size.
        while (shouldFetchMore(result.size, limit, batchSize)) {
            val page = fetchPage(offset, result.size)
            batchSize = page.size
            if (page.isEmpty()) break
            offset += page.size
            val deduped = pager.dedupeBy(page, ::albumId)
            for (tracks in transform(deduped)) {
                for (track in tracks) {
                    if (seenTrackIds.add(track.id)) result.add(track)
                }
            }
            if (deduped.isEmpty()) break
        }
        // Track lists can push result past limit, so it is trimmed here.
        return result.take(limit)
    }

    private fun albumId(album: Album): String = album.id

    private fun parseInstant(value: String?): Instant? {
        if (value.isNullOrBlank()) return null
        // Tries an offset-bearing timestamp first, then Instant.parse; text that neither accepts
        // yields null instead of throwing.
        return runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(value) }.getOrNull()
    }

    fun isDateAdded(order: LoadOrder): Boolean = order == LoadOrder.DATE_ADDED
    fun isNotDateAdded(order: LoadOrder): Boolean = !isDateAdded(order)
}
