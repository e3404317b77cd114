package app.renlevo.android.model

/**
 * Date math for release dates and on-this-day anniversaries.
 */
object ReleaseDates {

    /** Resolved date parts, or null if a component is missing or out of range. */
    fun parseDay(date: ReleaseDate?): ReleaseDay? {
        if (date == null) return null
        val y = date.year ?: return null
        val m = date.month ?: return null
        val d = date.day ?: return null
        // The month must be checked first, because daysInMonth treats any unknown month as 31
        // days.
        if (m !in 1..12) return null
        // Feb 29 passes for every year, since this check ignores the year. Leap years are handled
        // only in isSameAnniversary.
        if (d < 1 || d > daysInMonth(m)) return null
        return ReleaseDay(y, m, d)
    }

    /**
     * The day for an entry: its release date itself, or failing that the
     * original date. The original date is only used when the release date has
     * no year or the same year. Null when neither date has a usable day.
     */
    fun findDayForDates(releaseDate: ReleaseDate?, originalDate: ReleaseDate?): ReleaseDay? {
        // A fully valid release date always wins, whatever the original date holds.
        parseDay(releaseDate)?.let { return it }
        val day = parseDay(originalDate) ?: return null
        // A missing release year can't conflict; a present, different year rejects the original date.
        return if (releaseDate?.year == null || releaseDate.year == day.year) day else null
    }

    /** Fixed day count for [month] in a leap-inclusive year (February = 29). */
    private fun daysInMonth(month: Int): Int = when (month) {
        2 -> 29
        4, 6, 9, 11 -> 30
        else -> 31
    }

    fun isLeapYear(year: Int): Boolean =
        (year % 4 == 0 && year % 100 != 0) || year % 400 == 0

    /**
     * Anniversary matcher. An entry matches [today] when its month/day equals
     * today's, and it was released in an earlier year. A Feb 29 anniversary
     * rolls to Feb 28 in a common year, so the release still surfaces once per
     * calendar year.
     */
    fun isSameAnniversary(entry: ReleaseDay, today: ReleaseDay): Boolean {
        // Entries from the same year or a later year never match, so the years value in the result
        // is always at least 1.
        if (entry.year >= today.year) return false
        if (entry.month == today.month && entry.day == today.day) return true
        val feb29 = entry.month == 2 && entry.day == 29
        // For example, a 2016-02-29 entry matches 2025-02-28 because 2025 is not a leap year. In
        // 2024 it matches only on Feb 29.
        val feb28CommonYear = today.month == 2 && today.day == 28 && !isLeapYear(today.year)
        return feb29 && feb28CommonYear
    }

    /**
     * Entries whose anniversary falls on [today], sorted by year, artist, name
     * and id, capped at 30.
     */
    fun anniversariesOn(entries: List<ReleaseDateEntry>, today: ReleaseDay): List<ReleaseAnniversary> {
        // The list is sorted before take(30), so the cap keeps the earliest release years first.
        return entries
            .filter { entry ->
                val d = ReleaseDay(entry.year, entry.month, entry.day)
                isSameAnniversary(d, today)
            }
            .sortedWith(
                compareBy<ReleaseDateEntry> { it.year }
                    .thenComparator { a, b -> NaturalOrder.naturalCompare(a.artist ?: "", b.artist ?: "") }
                    .thenComparator { a, b -> NaturalOrder.naturalCompare(a.name, b.name) }
                    .thenBy { it.id }
            )
            .take(30)
            .map { entry -> ReleaseAnniversary(entry, today.year - entry.year) }
    }

    /** True when there is at least one anniversary. */
    fun hasAny(anniversaries: List<ReleaseAnniversary>): Boolean = anniversaries.isNotEmpty()

    /** "2017 · 8 years" for an anniversary row. */
    fun formatYearLabel(year: Int, years: Int, yearsLabel: (Int) -> String): String =
        "$year · ${yearsLabel(years)}"

    /** "8 years" / "1 year". */
    fun formatYears(years: Int): String = if (years == 1) "1 year" else "$years years"
}
