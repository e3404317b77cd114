/*
 * Builds a per-tag index of values with album counts from Navidrome album rows. fetchArtists
 * collects the rows page by page for each artist name, then hands them to buildIndex. buildIndex
 * groups tag values by tag name, merges values case-insensitively and counts distinct albums. It
 * orders each tag's values by count, then by name.
 */
package app.renlevo.android.model

object ArtistIndexBuilder {
    fun toSortedList(artistNames: Set<String>): List<String?> {
        // An empty set becomes one null name, so the callers' loops run a single unfiltered pass.
        // Sorting fixes the request order.
        return if (artistNames.isEmpty()) listOf(null) else artistNames.sorted()
    }

    fun buildIndex(rows: List<NavidromeAlbumRow>): AlbumTagSnapshot {
        val grouped = mutableMapOf<String, MutableMap<String, IndexedArtist>>()

        for (row in rows) {
            for (tag in AlbumFilterKeys.toTagList(row.tags)) {
                val valuesById = grouped.getOrPut(tag.name) { mutableMapOf() }
                for (value in tag.values) {
                    // Keys are lowercased, so "Rock" and "rock" merge. The spelling from the first
                    // row seen is kept.
                    val entry = valuesById.getOrPut(value.lowercase()) { IndexedArtist(value) }
                    // A HashSet counts an album once even if it repeats a value.
                    entry.albumIds.add(row.id)
                }
            }
        }

        return AlbumTagSnapshot(
            byName = grouped.mapValues { (_, artists) ->
                artists.values
                    .map { AlbumTagValue(it.name, it.albumIds.size) }
                    .sortedWith(::compareSummaries)
            },
        )
    }

    suspend fun fetchArtists(
        source: CatalogApi,
        artistNames: Set<String>,
        pageSize: Int = 500,
    ): AlbumTagSnapshot? {
        val rows = mutableListOf<NavidromeAlbumRow>()

        for (artistName in toSortedList(artistNames)) {
            var offset = 0
            while (offset < 20_000) {
                val page = source.getArtistAlbums(artistName, offset, pageSize)
                if (page == null) {
                    // Null is returned only when no rows exist at an artist's first page. A later
                    // failure yields a partial index from the rows gathered so far.
                    return if (offset == 0 && rows.isEmpty()) null else buildIndex(rows)
                }

                rows.addAll(page.rows)
                // Uses the server's rowsSent count, not the size of the rows list.
                if (page.rowsSent < pageSize) {
                    break
                }

                offset += pageSize
            }
        }

        return buildIndex(rows)
    }

    fun compareNames(a: String, b: String): Int =
        NaturalOrder.naturalCompare(a, b).takeIf { it != 0 } ?: a.compareTo(b)

    private fun compareSummaries(lhs: AlbumTagValue, rhs: AlbumTagValue): Int {
        if (lhs.albumCount != rhs.albumCount) {
            // Arguments are swapped to sort descending: a count of 5 sorts before 2.
            return rhs.albumCount.compareTo(lhs.albumCount)
        }
        return compareNames(lhs.value, rhs.value)
    }

    /**
     * Only the first character changes, so "hIP" becomes "HIP". An empty string is returned
     * unchanged.
     */
    fun capitalize(value: String): String =
        if (value.isEmpty()) value else value.substring(0, 1).uppercase() + value.substring(1)

    /** A tag's name as headings and rows show it: "platform" is "Platform". */
    fun displayName(tagName: String): String = capitalize(tagName)

    /**
     * Mutable holder used while grouping. Its id set grows as rows are read.
     */
    class IndexedArtist(val name: String) {
        val albumIds = HashSet<String>()
    }
}
