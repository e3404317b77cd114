/*
 * Adds each page's durations and year tallies into holders the caller owns, so calling this once
 * per page builds running totals.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import kotlin.jvm.internal.Ref

/** Accumulates duration and year-distribution data from one page of albums. */
class AlbumStatsCollector(
    private val totalDuration: Ref.LongRef,
    private val yearCounts: HashMap<Int, Int>,
    private val noYearCount: Ref.IntRef,
) {
    suspend fun accumulate(albums: List<Album>) {
        totalDuration.element += albums.sumOf { (it.duration ?: 0).toLong() }
        albums.forEach { album ->
            val year = album.year?.takeIf { it > 0 }
            // A null or non-positive year counts as missing, so year 0 raises noYearCount and
            // never yearCounts[0].
            if (year != null) yearCounts[year] = (yearCounts[year] ?: 0) + 1 else noYearCount.element += 1
        }
    }
}
