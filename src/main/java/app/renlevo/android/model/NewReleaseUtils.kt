package app.renlevo.android.model

import java.time.LocalDate

/**
 * Helpers for the New Releases flow: date parsing, windowing, sorting and
 * de-duplication.
 */
object NewReleaseUtils {
    /**
     * Lenient parse of `yyyy`, `yyyy-MM` or `yyyy-MM-dd` date strings. A missing
     * month/day defaults to 1. Returns null for null or empty input, a missing
     * or non-numeric year, a year of 1900 or earlier, or an invalid date.
     */
    fun parseReleaseDate(raw: String?): LocalDate? {
        if (raw.isNullOrEmpty()) return null
        // Pieces that are not integers are dropped instead of failing the whole parse.
        val parts = raw.split('-').mapNotNull { it.toIntOrNull() }
        val year = parts.firstOrNull() ?: return null
        if (year <= 1900) return null
        // "2024" gives 2024-01-01 and "2024-06" gives 2024-06-01.
        val month = parts.getOrElse(1) { 1 }
        val day = parts.getOrElse(2) { 1 }
        // LocalDate.of throws for impossible dates such as 2023-02-30 or month 13; those become
        // null.
        return runCatching { LocalDate.of(year, month, day) }.getOrNull()
    }

    /**
     * Whether [date] falls inside the New Releases window centered on [today]:
     * 90 days before today through 180 days after today, both edges inclusive.
     */
    fun isWithinWindow(date: LocalDate, today: LocalDate): Boolean =
        !date.isBefore(
            today.minusDays(90),
        ) && !date.isAfter(today.plusDays(180))

    /** The oldest date a row may have and still belong in the window. */
    fun windowStart(today: LocalDate): LocalDate = today.minusDays(90)

    /** Newest first; ties broken alphabetically by title. */
    fun sortNewestFirst(releases: List<NewRelease>): List<NewRelease> =
        releases.sortedWith(TitleTiebreakComparator(ReleaseDateComparator()))

    /**
     * Collapses duplicate release groups so each appears at most once, picking a
     * winner by these rules:
     *  - a row with a [NewRelease.artistId] beats one without;
     *  - between two rows with different ids, the smaller `artistId` string wins;
     *  - otherwise the smaller `artistName` string wins.
     *
     * If the pick is ambiguous (identical `artistId` and `artistName`) the
     * earliest row in input order wins. Returns the input list unchanged when
     * there are no duplicates.
     */
    fun dedupeByReleaseGroup(releases: List<NewRelease>): List<NewRelease> {
        if (releases.size < 2) return releases
        // Reassigning an existing key keeps its slot, so output follows each group's first
        // appearance.
        val winners = LinkedHashMap<String, NewRelease>(releases.size)
        for (release in releases) {
            val existing = winners[release.releaseGroupMbid]
            // Ties are strict, so an equal row never replaces the one already stored.
            if (existing == null || release.isPreferredOver(existing)) {
                winners[release.releaseGroupMbid] = release
            }
        }
        // Same size means no group repeated, so the original list instance is returned.
        return if (winners.size == releases.size) releases else winners.values.toList()
    }

    /** Whether this row beats [other] as the representative for its release group. */
    private fun NewRelease.isPreferredOver(other: NewRelease): Boolean {
        // Copied into locals so the null checks below smart-cast to non-null.
        val thisId = artistId
        val otherId = other.artistId
        // Ordering is plain lexicographic compareTo: "10" beats "9", and uppercase sorts before
        // lowercase.
        return when {
            // Exactly one side has an id: that row wins.
            (thisId == null) != (otherId == null) -> otherId == null
            // Both have different ids: smaller id wins (plain string order).
            thisId != null && otherId != null && thisId != otherId ->
                thisId.compareTo(otherId) < 0
            // Both without id, or both with the same id: smaller name wins.
            else -> artistName.compareTo(other.artistName) < 0
        }
    }
}
