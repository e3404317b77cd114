package app.renlevo.android.model

/**
 * Decade/year aggregation of album release years: per-year counts are
 * collected page by page and grouped into decade nodes plus
 * "All {decade}s" rows on the client.
 */
object AlbumDecades {

    /** A single release year and how many albums this server holds for it. */
    data class YearRow(val year: Int, val albums: Int)

    /** A decade node: its label, total albums, and the years it covers (newest first). */
    data class Decade(val start: Int, val albums: Int, val years: List<YearRow>)

    /**
     * A contiguous year span, either a single year or a full decade
     * ([from] is the newest year, [to] the oldest).
     */
    data class YearRange(val from: Int, val to: Int) {
        /**
         * A decade span always has from = start + 9, so only a single-year span has equal ends.
         */
        val isSingleYear: Boolean get() = from == to
    }

    /**
     * [loadDecadeStats] reduces 500 albums/page to per-year counters and
     * discards them. Albums beyond [MAX_PAGES] × [PAGE_SIZE] are not walked.
     */
    private const val PAGE_SIZE = 500
    /**
     * Caps the walk at 40 × 500 = 20,000 albums; counts past that are never included.
     */
    private const val MAX_PAGES = 40

    /** The slice of the client the walk needs. */
    interface AlbumPageSource {
        suspend fun fetchAlbums(offset: Int, limit: Int): List<Album>
    }

    /** Counts albums per release year, skipping albums with no or an invalid year. */
    fun countByYear(albums: List<Album>): Map<Int, Int> {
        val byYear = HashMap<Int, Int>()
        for (album in albums) {
            val year = album.year
            if (year != null && year > 0) {
                byYear[year] = (byYear[year] ?: 0) + 1
            }
        }
        return byYear
    }

    /** Groups per-year counts into decade buckets, newest decade first, years newest first within. */
    fun groupByDecade(byYear: Map<Int, Int>): List<Decade> {
        val buckets = HashMap<Int, MutableList<YearRow>>()
        for ((year, albums) in byYear) {
            // Keeps the public function safe for maps not built by countByYear, which already
            // drops these years.
            if (year <= 0 || albums <= 0) continue  // list filter: drop empty/invalid years
            // Integer division truncates to the decade start, e.g. 1987 / 10 * 10 = 1980. Only
            // positive years reach here, so truncation never rounds toward a wrong decade.
            val start = year / 10 * 10
            buckets.getOrPut(start) { ArrayList() }.add(YearRow(year, albums))
        }
        return buckets.keys.sortedDescending().map { start ->
            val years = buckets.getValue(start).sortedWith { a, b -> b.year.compareTo(a.year) }
            // A decade's total is the sum of its year rows, e.g. 3 + 2 = 5.
            Decade(start, years.sumOf { it.albums }, years)
        }
    }

    /**
     * Pages through the library, counts every year and groups the counts into
     * decades. Stops after [MAX_PAGES] pages or when the pager reports the walk is done.
     */
    suspend fun loadDecadeStats(source: AlbumPageSource): List<Decade> {
        val byYear = HashMap<Int, Int>()
        var offset = 0
        val pager = DedupingPager(PAGE_SIZE)
        repeat(MAX_PAGES) {
            val page = source.fetchAlbums(offset, PAGE_SIZE)
            // Only albums not already counted on an earlier page are tallied.
            for ((year, albums) in countByYear(pager.dedupeBy(page) { it.id })) {
                byYear[year] = (byYear[year] ?: 0) + albums
            }
            // Advances by the number of albums actually returned, not by PAGE_SIZE, so a short
            // page does not skip past unseen albums.
            offset += page.size
            if (pager.isReachedEnd) return groupByDecade(byYear)
        }
        // Reached after MAX_PAGES pages without the pager finishing. The counts are partial but
        // grouped the same way.
        return groupByDecade(byYear)
    }

    /** The [decadeStart, decadeStart+9] span a given decade start covers. */
    fun yearRange(decadeStart: Int): YearRange = YearRange(decadeStart + 9, decadeStart)

    /**
     * Albums whose year falls inside [yearRange], sorted newest-first.
     * Albums with no year fall outside every range.
     */
    fun albumsInRange(albums: List<Album>, yearRange: YearRange): List<Album> =
        albums
            .filter { album -> album.year?.let { it in yearRange.to..yearRange.from } == true }
            .sortedByDescending { it.year ?: 0 }

    /** A year row label: the single year, or the span's oldest year followed by "s". */
    fun shortRangeLabel(yearRange: YearRange): String =
        if (yearRange.isSingleYear) "${yearRange.from}" else "${minOf(yearRange.from, yearRange.to)}s"

    /** "All {decadeStart}s". */
    fun allLabel(decadeStart: Int): String = "All ${decadeStart}s"

    /** The header label: the single year, or "All {decade}s" for a span. */
    fun rangeLabel(yearRange: YearRange): String =
        if (yearRange.isSingleYear) "${yearRange.from}" else allLabel(yearRange.to)
}
