package app.renlevo.android.model

import java.util.concurrent.CancellationException

/**
 * Ordering, badge and retry helpers for scheduled playlists, without Android dependencies.
 */
object ScheduleHelper {
    /** Cover-gradient palettes, top→bottom, per part of day / section key. */
    data class CoverPalette(val top: Int, val bottom: Int)

    private val palettes: Map<String, CoverPalette> = mapOf(
        "morning" to CoverPalette(0xFFB25E, 0xE0653A),
        "afternoon" to CoverPalette(0x4FB8E8, 0x2E6FD1),
        "evening" to CoverPalette(0x9B5DE5, 0x51339B),
        "night" to CoverPalette(0x2B3A67, 0x121628),
        "rediscover" to CoverPalette(0xFF9A3C, 0xD1541A),
        "wrapped" to CoverPalette(0x21C77A, 0x0E7A4A)
    )

    /** Library section order rank. */
    private val sectionKeys: List<String> =
        listOf("timeofday", "daily", "radio", "library", "weekly", "rediscover", "wrapped", "recap")

    /**
     * Hours 5 to 22 fall in three day parts, and every other value goes to "night", including 23
     * to 4 and hours outside 0 to 23.
     */
    fun partOfDay(hour: Int): String = when (hour) {
        in 5..10 -> "morning"
        in 11..16 -> "afternoon"
        in 17..22 -> "evening"
        else -> "night"
    }

    fun matchesTimeOfDay(comment: CommentText, hour: Int): Boolean =
        comment.section.equals("timeofday", ignoreCase = true) &&
            comment.name.equals(partOfDay(hour), ignoreCase = true)

    /** Unknown sections sort after all known ones. */
    private fun indexOfSection(section: String): Int {
        val i = sectionKeys.indexOfFirst { it.equals(section, ignoreCase = true) }
        // Returning the size ranks unknown sections after every known key.
        return if (i >= 0) i else sectionKeys.size
    }

    /** Order items: time-of-day > flagged > section > index > name > priority. */
    fun <T> sortByPriority(
        list: List<T>,
        hour: Int,
        isFlagged: (T) -> Boolean,
        commentOf: (T) -> CommentText
    ): List<T> {
        val byPartOfDay = compareBy<T> { item ->
            when {
                // A time-of-day match for the current hour outranks a flagged item.
                matchesTimeOfDay(commentOf(item), hour) -> 0
                isFlagged(item) -> 1
                else -> 2
            }
        }
        val bySection = byPartOfDay.thenBy { indexOfSection(commentOf(it).section) }
        val byIndex = bySection.thenBy {
            val idx = commentOf(it).name
            // Names that aren't numbers sort after all numeric names, then fall through to the
            // name order.
            idx.toIntOrNull() ?: Int.MAX_VALUE
        }
        val byName = byIndex.thenBy { commentOf(it).name.lowercase() }
        val byPriority = byName.thenBy { commentOf(it).priority }
        return list.sortedWith(byPriority)
    }

    /**
     * The "updated" badge title for a playlist — flag first, then whether the
     * cached comment was written today or yesterday; null when it's older.
     */
    data class UiStrings(
        val stillLearning: String,   // "still learning"
        val updatedToday: String,    // "updated today"
        val updatedYesterday: String // "updated yesterday"
    )

    fun pickTitle(comment: CommentText, date: String, strings: UiStrings): String? = when {
        comment.learning -> strings.stillLearning
        comment.date == date -> strings.updatedToday
        comment.date == previousDate(date) -> strings.updatedYesterday
        else -> null
    }

    /** The calendar date immediately before [date] (`YYYY-MM-DD`), or null when [date] is malformed. */
    fun previousDate(date: String): String? {
        val parts = date.split('-')
        if (parts.size != 3) return null
        val y = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        val d = parts[2].toIntOrNull() ?: return null
        if (m !in 1..12 || d !in 1..31) return null
        if (d > 1) return fmt(y, m, d - 1)
        // On the first of a month, step back to the last day of the previous month. For example,
        // "2024-01-01" gives "2023-12-31".
        val pm = if (m == 1) 12 else m - 1
        val py = if (m == 1) y - 1 else y
        return fmt(py, pm, daysInMonth(pm, py))
    }

    private fun fmt(y: Int, m: Int, d: Int) = "%04d-%02d-%02d".format(y, m, d)

    private fun daysInMonth(m: Int, y: Int): Int = when (m) {
        1, 3, 5, 7, 8, 10, 12 -> 31
        4, 6, 9, 11 -> 30
        else -> if (isLeapYear(y)) 29 else 28
    }

    /**
     * Gregorian rule: 2000 is a leap year but 1900 is not, so "2000-03-01" gives "2000-02-29".
     */
    private fun isLeapYear(y: Int): Boolean = y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)

    // ---- Retry-with-delays ----

    /** Backoff schedule for an on-demand fetch: 3s, 8s, then 20s. */
    val delays: List<Long> = listOf(3_000, 8_000, 20_000)

    /**
     * Calls [fetch]; if it returns null it walks [delays] — waiting each delay via [wait], then
     * re-fetching — returning the first non-null result. Null when every attempt comes back null.
     */
    suspend fun <T> runWithDelays(
        delays: List<Long>,
        wait: suspend (Long) -> Unit,
        fetch: suspend () -> T?
    ): T? {
        // A failed call counts as a null result; cancellation is still propagated.
        suspend fun attempt(): T? = try {
            fetch()
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so this catch must come before the
            // general one or cancellation would turn into a null result.
            throw e
        } catch (e: Exception) {
            null
        }
        // The first call runs without waiting, so there are at most delays.size + 1 calls. With
        // the default delays that is 4 calls and up to 31s of waiting.
        var result = attempt()
        for (ms in delays) {
            // Checked before waiting, so a success skips all remaining delays.
            if (result != null) break
            wait(ms)
            result = attempt()
        }
        return result
    }
}
