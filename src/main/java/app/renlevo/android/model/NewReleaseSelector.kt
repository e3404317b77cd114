package app.renlevo.android.model

import java.time.LocalDate

/**
 * Pure selection logic for new releases: takes the cache entries of eligible
 * artists, keeps releases within the window for [today], sorts and dedupes
 * them, and returns at most [maxPerArtist] releases in total.
 */
object NewReleaseSelector {

    fun selectNewReleases(
        cache: Map<String, NewReleasesCacheEntry>,
        eligibleIds: Set<String>,
        today: LocalDate,
        maxPerArtist: Int,
    ): List<NewRelease> {
        // Eligible IDs without a cache entry add nothing. Cache entries for other IDs are ignored.
        val eligible = cache.filterKeys { it in eligibleIds }.values
            .flatMap { it.releases }
            .filter { NewReleaseUtils.isWithinWindow(it.date, today) }
        val sorted = NewReleaseUtils.sortNewestFirst(eligible)
        // Deduplication runs on the newest-first list.
        val grouped = NewReleaseUtils.dedupeByReleaseGroup(sorted)
        // Returns every release when there are fewer. A negative value makes take throw.
        return grouped.take(maxPerArtist)
    }
}
