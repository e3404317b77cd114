package app.renlevo.desktop.scenes

import app.renlevo.desktop.data.ListeningStats
import app.renlevo.desktop.data.StatEntry
import java.time.Instant
import java.time.ZoneId

/**
 * Aggregates a playback log into a ListeningStats snapshot within a time
 * window and zone.
 */
object ListeningStatsCalculator {

    /**
     * The order matches DayOfWeek.value - 1, so index 0 is Monday and 6 is Sunday.
     */
    private val DAY_NAMES = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    /** Short day-of-week names, Monday first, matching the heatmap rows. */
    fun dayNames(): List<String> = DAY_NAMES

    /** Builds the stats snapshot from [records] within the [filter] window. */
    fun computeStats(
        records: List<PlayRecord>,
        filter: TimeRange,
        now: Instant,
        zone: ZoneId,
    ): ListeningStats {
        val windowed = records.filter { inRange(it.playedAt, filter, now, zone) }

        val byHour = MutableList(24) { 0 }
        val heatmap = MutableList(7) { MutableList(24) { 0 } }
        for (record in windowed) {
            // Hour and weekday are read in the zone, so a play at 23:30 UTC lands in hour 1 of the
            // next weekday under UTC+2.
            val zoned = record.playedAt.atZone(zone)
            val hour = zoned.hour
            // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so subtracting 1 gives heatmap
            // rows 0 to 6.
            val dayRow = zoned.dayOfWeek.value - 1
            byHour[hour]++
            heatmap[dayRow][hour]++
        }

        // peakHour is null when no play falls in the window. On a tie, maxByOrNull keeps the
        // first, so the earliest hour wins.
        return ListeningStats(
            totalPlays = windowed.size,
            hourCounts = byHour,
            weekdayHourCounts = heatmap.map { it.toList() },
            topArtists = groupTopBuckets(windowed) { it.artist?.takeIf(String::isNotBlank) },
            topAlbums = groupBuckets(
                windowed,
                { it.album?.takeIf(String::isNotBlank) },
                { it.artist?.takeIf(String::isNotBlank) },
                ::compositeKey,
            ),
            topTracks = groupBuckets(
                windowed,
                { it.title.takeIf(String::isNotBlank) },
                { it.artist?.takeIf(String::isNotBlank) },
                ::compositeKey,
            ),
            peakHour = byHour.withIndex().filter { it.value > 0 }.maxByOrNull { it.value }?.index,
        )
    }

    // Whether a play timestamped at [value] falls within the chosen window.
    // ALL_TIME is unbounded (always true); the bounded filters subtract their
    // span from [now] in [zone] to get the window start. A play exactly on the
    // boundary is included.
    fun inRange(value: Instant, filter: TimeRange, now: Instant, zone: ZoneId): Boolean {
        val start: Instant? = windowStart(filter, now, zone)
        // Bounded windows also drop plays stamped after now, while ALL_TIME keeps them.
        return start == null || (!value.isBefore(start) && !value.isAfter(now))
    }

    // Window start for a bounded [filter]; ALL_TIME has none (unbounded).
      fun windowStart(filter: TimeRange, now: Instant, zone: ZoneId): Instant? =
        when (filter) {
            TimeRange.WEEK -> now.atZone(zone).minusDays(7).toInstant()
            // This is calendar arithmetic in the zone: going one month back from March 31 clamps
            // to February 28 or 29, and across a DST change the window keeps local wall-clock time
            // rather than a fixed hour count.
            TimeRange.MONTH -> now.atZone(zone).minusMonths(1).toInstant()
            TimeRange.YEAR -> now.atZone(zone).minusYears(1).toInstant()
            TimeRange.ALL_TIME -> null
        }

    /** Zero-padded 24-hour label for an hour bucket (0 -> "00:00"). */
    fun formatHour(hour: Int): String =
        "${hour.toString().padStart(2, '0')}:00"

    // Groups [records] by a single name, with no subtitle.
    private fun groupTopBuckets(records: List<PlayRecord>, name: (PlayRecord) -> String?): List<StatEntry> =
        groupBuckets(
            records,
            name,
            { _ -> null },
            ::identity,
        )

    // Groups [records] under the bucket key built from name and subtitle,
    // counts occurrences, sorts by count descending with ties ordered by key,
    // and returns the top 10 as StatEntries. Records without a name are skipped.
    private fun groupBuckets(
        records: List<PlayRecord>,
        name: (PlayRecord) -> String?,
        subtitle: (PlayRecord) -> String?,
        key: (String, String?) -> String,
    ): List<StatEntry> {
        val buckets = LinkedHashMap<String, Bucket>()
        for (record in records) {
            val n = name(record) ?: continue
            val s = subtitle(record)
            // Later records only raise the count; name and subtitle stay those of the first record
            // with the key. Albums key on artist and name, so same-named albums by
            // different artists stay in separate buckets.
            buckets.getOrPut(key(n, s)) { Bucket(0, n, s) }.count++
        }
        return buckets.entries
            .sortedWith(
                compareByDescending<MutableMap.MutableEntry<String, Bucket>> { it.value.count }
                    .thenBy { it.key },
            )
            .take(10)
            .map { (_, bucket) ->
                StatEntry(
                    name = bucket.name,
                    subtitle = bucket.subtitle,
                    plays = bucket.count,
                )
            }
    }

    // Bucket key from the name alone.
    private fun identity(name: String, subtitle: String?): String = name

    // Bucket key from subtitle and name joined by a unit separator, so equal
    // names with different subtitles stay apart. Without a subtitle the name
    // alone is the key.
    private fun compositeKey(name: String, subtitle: String?): String =
        if (subtitle.isNullOrEmpty()) name else subtitle + "\u001f" + name

    private data class Bucket(
        var count: Int,
        val name: String,
        val subtitle: String?,
    )
}
