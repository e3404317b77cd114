/*
 * Converts server plays into play records and reduces a list of them to one year's summary.
 * computeYearStats asks yearRange for the year's bounds in the given zone, capped at now, and
 * keeps only plays inside them. It then counts plays per artist and per title-and-artist key to
 * pick the top entries, breaking ties alphabetically without regard to case. Listening time is the
 * sum of durations, reported in whole minutes.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.librarydoctor.NavidromeServerPlay
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

object YearInReviewCalculator {
    // Converts a server play into a play record, dropping blank artist/album values
    // and non-positive durations.
    fun toScrobble(t: NavidromeServerPlay): PlayRecord = PlayRecord(
        playedAt = Instant.ofEpochMilli(t.playedAtMs),
        title = t.title,
        artist = t.artist.takeIf { it.isNotBlank() },
        album = t.album.takeIf { it.isNotBlank() },
        durationSeconds = t.durationSeconds.takeIf { it > 0 },
    )

    fun yearRange(
        year: Int,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Pair<Instant, Instant> {
        val start = ZonedDateTime.of(year, 1, 1, 0, 0, 0, 0, zone).toInstant()
        // The range ends at the last instant of the year, so a play in its final second still counts.
        val end = ZonedDateTime.of(year, 12, 31, 23, 59, 59, 999_999_999, zone).toInstant()
        // For the current year the end becomes now, so plays stamped later are excluded; for a
        // future year the end falls before the start and no play passes the filter.
        val cappedEnd = if (end.isAfter(now)) now else end
        return start to cappedEnd
    }

    fun computeYearStats(
        list: List<PlayRecord>,
        year: Int,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): YearInReviewSummary {
        val (start, capEnd) = yearRange(year, now, zone)
        val inYear = list.filter { !it.playedAt.isBefore(start) && !it.playedAt.isAfter(capEnd) }
        if (inYear.isEmpty()) return YearInReviewSummary(year = year)

        val artistCounts = inYear.mapNotNull { it.artist }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
        // The highest count wins; on a tie the name that sorts first when lowercased wins, so with
        // 5 plays each for "b" and "A", "A" is picked.
        val topArtist = artistCounts.entries.sortedWith(
            compareByDescending<Map.Entry<String, Int>> { it.value }
                .thenBy { it.key.lowercase() }
        ).firstOrNull()

        val trackCounts = inYear
            .filter { it.title.isNotBlank() }
            .groupingBy { trackKey(it) }
            .eachCount()
        val topTrackPair = trackCounts.entries.sortedWith(
            compareByDescending<Map.Entry<String, Int>> { it.value }
                .thenBy { it.key.lowercase() }
        ).firstOrNull()
        // The top track's title and artist come from the first play in list order with that key,
        // which keeps their original casing.
        val topTrackScrobble = topTrackPair?.let { key ->
            inYear.first { trackKey(it) == key.key }
        }

        // Plays without a known positive duration count as 210 seconds.
        val totalSeconds = inYear.sumOf { (it.durationSeconds?.takeIf { d -> d > 0 } ?: 210) }
        // Integer division drops leftover seconds: three plays of 100 s give 300 / 60 = 5 minutes.
        val totalMinutes = totalSeconds / 60

        return YearInReviewSummary(
            year = year,
            topArtistName = topArtist?.key,
            topArtistPlayCount = topArtist?.value,
            topTrackTitle = topTrackScrobble?.title,
            topTrackArtist = topTrackScrobble?.artist,
            topTrackPlayCount = topTrackPair?.value,
            totalListeningMinutes = totalMinutes,
            totalUniqueTracks = trackCounts.size,
            totalUniqueArtists = artistCounts.size,
        )
    }

    /**
     * Plays with the same trimmed, lowercased title and artist share a key. A missing artist
     * becomes empty, and a NUL character separates the two parts.
     */
    private fun trackKey(s: PlayRecord): String =
        "${s.title.trim().lowercase()}\u0000${s.artist.orEmpty().trim().lowercase()}"
}
