package app.renlevo.android.model

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Pure business logic for library statistics.
 *
 *  - formatPercent: 1% floor for any positive part; 99% cap for any part < total.
 *  - resolvePageState: END_OF_LIST is evaluated before SERVER_IGNORES_OFFSET.
 */
object LibraryStats {

    /** Sort by year ascending. */
    private class StartComparator : Comparator<YearCount> {
        override fun compare(a: YearCount, b: YearCount) = a.year.compareTo(b.year)
    }

    /** Sort descending by count. */
    private class CountComparator : Comparator<Pair<String?, Int>> {
        override fun compare(a: Pair<String?, Int>, b: Pair<String?, Int>) = b.second.compareTo(a.second)
    }

    /**
     * Secondary comparator for genre rows with equal song counts: alphabetical, case-insensitive.
     */
    private class CountThenNameComparator(
        private val byCount: CountComparator,
        private val byName: Comparator<String>,
    ) : Comparator<Pair<String, Int>> {
        override fun compare(a: Pair<String, Int>, b: Pair<String, Int>): Int {
            val c = byCount.compare(a, b)
            // Breaking ties by name makes the order independent of input order.
            return if (c != 0) c else byName.compare(a.first, b.first)
        }
    }

    /**
     * Turn a (year → album count) map into decade bins with in-decade bars.
     * Entries with a non-positive year or count are skipped.
     */
    fun buildDistribution(byYear: Map<Int, Int>): List<DecadeCount> {
        // Bucket dated years per decade, then sum per-decade totals.
        val datedByDecade = HashMap<Int, MutableList<YearCount>>()
        for ((year, albums) in byYear) {
            if (year <= 0 || albums <= 0) continue
            // Integer division truncates, so 1987 lands in 1980. Non-positive years are already
            // skipped, so truncation toward zero never applies.
            val decade = (year / 10) * 10
            datedByDecade.getOrPut(decade) { mutableListOf() }.add(YearCount(year, albums))
        }
        val totalByDecade = datedByDecade.mapValues { (_, years) -> years.sumOf { it.albums } }
        // Weights are relative to the largest decade: totals 30 and 12 give 1.0 and 0.4.
        val peak = totalByDecade.values.maxOrNull() ?: 0
        return datedByDecade.keys.sorted().map { decade ->
            val total = totalByDecade[decade] ?: 0
            DecadeCount(
                decade = decade,
                albums = total,
                years = (datedByDecade[decade] ?: emptyList()).sortedWith(StartComparator()),
                fraction = if (peak <= 0) 0.0 else total.toDouble() / peak,
            )
        }
    }

    /**
     * Top genres by song count, tail rolled into a single entry with a null name.
     * keepGenres=8 keeps at most 9 entries (8 genres + 1 tail entry).
     */
    fun topGenres(genres: List<Genre>, keepGenres: Int = 8): List<GenreBarRow> {
        val counted = genres
            .mapNotNull { g -> g.songCount?.takeIf { g.name.isNotEmpty() && it > 0 }?.let { g.name to it } }
            .sortedWith(CountThenNameComparator(CountComparator(), String.CASE_INSENSITIVE_ORDER))

        // A negative keepGenres acts as 0, so every genre rolls into the tail entry.
        val kept = max(0, keepGenres)
        // The name is widened to nullable so the null-named tail row fits in the same list.
        val head = counted.take(kept).map<Pair<String, Int>, Pair<String?, Int>> { it.first to it.second }.toMutableList()
        val tail = counted.drop(kept).sumOf { it.second }
        if (tail > 0) head.add(null to tail)

        // The peak includes the tail row, so a large tail can scale down every genre bar.
        val peak = head.maxOfOrNull { it.second } ?: 0
        return head.map { (genre, songs) ->
            GenreBarRow(
                name = genre,
                songs = songs,
                fraction = if (peak <= 0) 0.0 else songs.toDouble() / peak,
            )
        }
    }

    /**
     * Pure predicate for the page-progress loop's next move.
     *
     * Parameters:
     *  fetched  — number of items returned by the current page
     *  expected — requested page size
     *  offset   — offset for this page
     *  pageIndex — page counter
     *  maxPages  — page cap
     */
    fun resolvePageState(fetched: Int, expected: Int, offset: Int, pageIndex: Int, maxPages: Int): PageLoadOutcome =
        when {
            // A short page wins over every other check. A fetch of 0 at offset 0 is END_OF_LIST,
            // not SERVER_IGNORES_OFFSET.
            fetched < expected -> PageLoadOutcome.END_OF_LIST
            // A full page at offset 0 returns this regardless of pageIndex, because it precedes
            // the cap check.
            offset == 0 -> PageLoadOutcome.SERVER_IGNORES_OFFSET
            pageIndex >= maxPages -> PageLoadOutcome.HIT_PAGE_CAP
            else -> PageLoadOutcome.NEXT
        }

    /**
     * Integer percentage with a 1 % floor for any positive part and a 99 % cap for any
     * part < total.
     */
    fun formatPercent(part: Int, total: Int): String {
        // A zero or negative total returns early, which avoids dividing by zero.
        if (total <= 0) return "0%"
        // 1 of 300 is 0.33 and rounds to 0, so it is floored to 1%. 299 of 300 is 99.67 and rounds
        // to 100, so it is capped to 99%.
        val raw = ((part.toDouble() * 100) / total).roundToInt()
        val floored = if (part > 0 && raw == 0) 1 else raw
        val capped = if (part < total && floored == 100) 99 else floored
        return "$capped%"
    }
}
