package app.renlevo.android.model

/**
 * Offset-paged list loader with duplicate suppression. Each fetched page is filtered down to
 * the keys not seen before; paging ends when the raw page is shorter than the page size or
 * contributed nothing new. The second rule also stops a server that ignores the offset and
 * keeps returning the same full page.
 */
class DedupingPager(private val pageSize: Int) {
    private val seenKeys = HashSet<String>()

    /** True when the last filtered page was short or contributed nothing new. */
    var isReachedEnd: Boolean = false
        private set

    /**
     * Filters [list] to its not-yet-seen items (in order), records their keys, and updates
     * [isReachedEnd]. The caller appends the returned items.
     */
    fun <T> dedupeBy(list: List<T>, key: (T) -> String): List<T> {
        // Set.add returns false for a known key, so repeats within one page are dropped too and
        // the first occurrence wins.
        val fresh = list.filter { seenKeys.add(key(it)) }
        isReachedEnd = isEndReached(pageSize, list.size, fresh.size)
        return fresh
    }

    companion object {
        /**
         * Pure end-of-list decision: a page below the page size is the last one, and a full page
         * that contributed nothing new also ends the loop so a server repeating the same page
         * is not re-fetched forever. Fresh items on a full page mean there may be more.
         */
        fun isEndReached(pageSize: Int, listSize: Int, dedupedSize: Int): Boolean =
            listSize < pageSize || dedupedSize == 0

        /**
         * Walks an offset-paged source page by page with one shared deduping pager, passing each
         * page's fresh items to [consume] and advancing the offset by the raw page length.
         * Stops once the pager reaches its end (an empty page always does); there is no page cap.
         */
        suspend fun <T> fetchAllPages(
            pageSize: Int,
            key: (T) -> String,
            fetch: suspend (offset: Int) -> List<T>,
            consume: suspend (List<T>) -> Unit,
        ) {
            val pager = DedupingPager(pageSize)
            var offset = 0
            while (true) {
                val page = fetch(offset)
                val newOnly = pager.dedupeBy(page, key)
                // Consumes before the end check so the final page's fresh items are still
                // delivered.
                consume(newOnly)
                if (pager.isReachedEnd) break
                // Advances by the raw page length, duplicates included, because the server's
                // offset counts every row it returned: 50 rows with 10 repeats still move the
                // offset by 50.
                offset += page.size
            }
        }
    }
}
