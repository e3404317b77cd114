/*
 * Sorts listening history into time-of-day contexts and builds a ranked track list for each
 * context. moodAt maps each play's timestamp, in the caller's zone, to the first matching entry in
 * CONTEXT_WINDOWS. buildMoodGroups makes one pass to tally per-song totals and per-context counts,
 * then scores, ranks and caps the tracks of every context that has enough plays. transformDistinct
 * later resolves a plan's rows concurrently and keeps the results only if enough distinct items
 * survive.
 */
package app.renlevo.android.api.enrich

import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

object MoodContextAnalyzer {
    private const val HOUR_MS = 3_600_000L
    private const val DAY_MS = 86_400_000L
    /**
     * Joins normalized key parts so the boundary between artist and title cannot blur into text
     * inside either part.
     */
    private const val TEXT_SEPARATOR = "\u001f"

    private val ALL_WEEKDAYS = setOf(0, 1, 2, 3, 4)

    /**
     * Order matters here, because moodAt takes the first matching definition and buildMoodGroups
     * emits plans in this order. An empty weekday set means every day.
     */
    private val CONTEXT_WINDOWS = listOf(
        MoodContextDefinition(
            context = MoodContext.SUNDAY_MORNING,
            windows = listOf(MoodContextWindow(weekdays = setOf(6), startHour = 7, endHour = 12)),
        ),
        MoodContextDefinition(
            context = MoodContext.COMMUTE,
            windows = listOf(
                MoodContextWindow(weekdays = ALL_WEEKDAYS, startHour = 7, endHour = 9),
                MoodContextWindow(weekdays = ALL_WEEKDAYS, startHour = 17, endHour = 19),
            ),
        ),
        MoodContextDefinition(
            context = MoodContext.WORK_HOURS,
            windows = listOf(MoodContextWindow(weekdays = ALL_WEEKDAYS, startHour = 9, endHour = 17)),
        ),
        MoodContextDefinition(
            context = MoodContext.WEEKEND_NIGHTS,
            windows = listOf(MoodContextWindow(weekdays = setOf(4, 5), startHour = 19, endHour = 23)),
        ),
        MoodContextDefinition(
            context = MoodContext.LATE_NIGHT,
            windows = listOf(MoodContextWindow(weekdays = emptySet(), startHour = 23, endHour = 4)),
        ),
    )

    // Start of the day that lies 180 days before the given time.
    fun floorToDay(epochMillis: Long): Long = Math.floorDiv(epochMillis - (180L * DAY_MS), DAY_MS) * DAY_MS

    /**
     * floorDiv rounds negative times down, so -1 becomes -3_600_000 rather than 0.
     */
    fun floorToHour(epochMillis: Long): Long = Math.floorDiv(epochMillis, HOUR_MS) * HOUR_MS

    /**
     * Friday 19:00 gives WEEKEND_NIGHTS and Friday 23:00 gives LATE_NIGHT. A weekday at 9:00 gives
     * WORK_HOURS because COMMUTE's end hour is exclusive, and Saturday 14:00 gives null.
     */
    fun moodAt(epochMillis: Long, zone: ZoneId): MoodContext? {
        val zonedDateTime = Instant.ofEpochMilli(epochMillis).atZone(zone)
        val hour = zonedDateTime.hour
        // DayOfWeek runs from Monday=1 to Sunday=7, so this gives Monday=0 through Sunday=6.
        val weekday = zonedDateTime.dayOfWeek.value - 1
        return CONTEXT_WINDOWS
            .firstOrNull { definition -> definition.windows.any { it.isActiveAt(weekday, hour) } }
            ?.context
    }

    fun buildMoodGroups(
        plays: List<LastFmPlay>,
        zone: ZoneId,
    ): List<MoodContextMixPlan> {
        // Keyed by trimmed, lowercased artist and title, so spellings that differ only in case or
        // surrounding spaces merge into one entry.
        val songStatsByKey = mutableMapOf<String, VisitStats>()
        val playCountByContext = mutableMapOf<MoodContext, Int>()

        plays.forEach { play ->
            val playedAtMs = play.playedAtMs ?: return@forEach
            val artist = play.artist.trim()
            val title = play.title.trim()
            if (artist.isEmpty() || title.isEmpty()) return@forEach

            val key = makeKey(artist, title)
            val stats = songStatsByKey.getOrPut(key) {
                VisitStats(name = artist, address = title, latestTime = playedAtMs)
            }
            // The stored spelling follows the latest play. When timestamps are equal, the
            // lexicographically smaller artist wins, then the smaller title, so the result does
            // not depend on input order.
            val artistLooksLatest = artist < stats.name ||
                (artist == stats.name && title < stats.address)
            if (playedAtMs > stats.latestTime || (playedAtMs == stats.latestTime && artistLooksLatest)) {
                stats.name = artist
                stats.address = title
                stats.latestTime = playedAtMs
            }
            // Counts every play that has a time and non-empty fields, including plays that fall in
            // no context.
            stats.visitCount += 1

            val mood = moodAt(playedAtMs, zone) ?: return@forEach
            stats.countsByMood[mood] = (stats.countsByMood[mood] ?: 0) + 1
            val lastHeard = stats.lastTimeByMood[mood]
            if (lastHeard == null || lastHeard < playedAtMs) {
                stats.lastTimeByMood[mood] = playedAtMs
            }
            playCountByContext[mood] = (playCountByContext[mood] ?: 0) + 1
        }

        return CONTEXT_WINDOWS.mapNotNull { definition ->
            val context = definition.context
            val totalPlays = playCountByContext[context].orZero()
            // A context with fewer than 25 plays produces no plan.
            if (totalPlays < 25) return@mapNotNull null

            // Candidates sort by score, then context count, then most recent context play, all
            // descending. The text key breaks any remaining tie in ascending order.
            val rankedTracks = songStatsByKey.mapNotNull { (key, stats) ->
                val contextCount = stats.countsByMood[context] ?: return@mapNotNull null
                if (contextCount <= 0) return@mapNotNull null
                val lastHeard = stats.lastTimeByMood[context] ?: return@mapNotNull null
                // The score favours tracks concentrated in this context. For example, 6 context
                // plays out of 9 total gives 36/9 = 4.0, while 6 out of 36 gives 1.0.
                Candidate(
                    key = "${normalize(stats.address)}${TEXT_SEPARATOR}${normalize(stats.name)}${TEXT_SEPARATOR}$key",
                    stats = stats,
                    count = contextCount,
                    lastTime = lastHeard,
                    score = (contextCount * contextCount).toDouble() / stats.visitCount,
                )
            }.sortedWith(compareByDescending<Candidate> { it.score }.thenByDescending { it.count }.thenByDescending { it.lastTime }.thenBy { it.key })

            val selectedRows = mutableListOf<MoodContextMixRow>()
            val artistCounts = mutableMapOf<String, Int>()
            // Walks the ranked tracks, allowing at most four per normalized artist and stopping at
            // 50 rows.
            for (candidate in rankedTracks) {
                val artistKey = normalize(candidate.stats.name)
                val artistCount = artistCounts[artistKey].orZero()
                if (artistCount >= 4) continue

                artistCounts[artistKey] = artistCount + 1
                selectedRows += MoodContextMixRow(
                    artist = candidate.stats.name,
                    track = candidate.stats.address,
                    contextPlays = candidate.count,
                    totalPlays = candidate.stats.visitCount,
                )
                if (selectedRows.size >= 50) break
            }

            // A context whose capped list has fewer than 15 rows is dropped.
            if (selectedRows.size < 15) return@mapNotNull null
            MoodContextMixPlan(
                context = context,
                scrobbleCount = totalPlays,
                rows = selectedRows,
            )
        }
    }

    fun hasMinimumCount(count: Int): Boolean = count >= 10

    /**
     * Rows are transformed concurrently. awaitAll keeps row order, so distinctBy keeps the
     * earliest row's result for each key. Any exception other than cancellation turns that row
     * into null.
     */
    suspend fun <T> transformDistinct(
        plan: MoodContextMixPlan,
        keySelector: (T) -> String,
        transform: suspend (artist: String, track: String) -> T?,
    ): List<T> {
        val transformed = coroutineScope {
            plan.rows.map { row ->
                async {
                    try {
                        transform(row.artist, row.track)
                    } catch (error: CancellationException) {
                        // Rethrown so that coroutine cancellation still propagates instead of
                        // being treated as a failed row.
                        throw error
                    } catch (error: Exception) {
                        null
                    }
                }
            }.awaitAll()
        }
        val distinct = transformed
            .asSequence()
            .filterNotNull()
            .distinctBy(keySelector)
            .take(50)
            .toList()
        // Fewer than 10 distinct results give an empty list rather than a short one.
        return if (hasMinimumCount(distinct.size)) distinct else emptyList()
    }

    private fun Int?.orZero(): Int = this ?: 0

    /**
     * Kotlin's lowercase() ignores the device locale, so keys match on every device.
     */
    fun normalize(value: String): String = value.trim().lowercase()

    fun makeKey(artist: String, title: String): String =
        "${normalize(artist)}${TEXT_SEPARATOR}${normalize(title)}"

    /**
     * name holds the artist and address holds the title, as spelled in the latest play.
     */
    private class VisitStats(
        var name: String,
        var address: String,
        var latestTime: Long,
    ) {
        var visitCount: Int = 0
        val countsByMood = mutableMapOf<MoodContext, Int>()
        val lastTimeByMood = mutableMapOf<MoodContext, Long>()
    }

    /**
     * Holds one track's standing in a single context. key gives a stable order when everything
     * else ties.
     */
    private class Candidate(
        val key: String,
        val stats: VisitStats,
        val count: Int,
        val lastTime: Long,
        val score: Double,
    )
}
