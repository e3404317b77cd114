package app.renlevo.android.model

import app.renlevo.android.model.SeedPicker.SeedSource
import java.time.Instant
import java.time.LocalDate
import java.time.MonthDay
import java.time.ZoneId

object PlayHistoryRepository {
    /**
     * Sources mix seeds from the server's play history.
     *
     * [fetchPlays] returns `null` when offline, for an empty range, or when the
     * server gives no answer, so [loadRecent] can fall through to the next tier.
     */
    class PlayHistorySource(
        private val offline: () -> Boolean,
        private val plays: suspend (startMs: Long, endMs: Long) -> List<PlayHistoryMixPlay>?,
        private val frequentAlbum: suspend () -> Pair<Album, List<Track>>?
    ) {
        suspend fun fetchPlays(startMs: Long, endMs: Long): List<PlayHistoryMixPlay>? =
            if (offline() || startMs >= endMs) null else plays.invoke(startMs, endMs)

        suspend fun fetchFrequentAlbumPlays(nowMs: Long): List<PlayHistoryMixPlay> {
            if (offline()) return emptyList()
            val (album, tracks) = frequentAlbum.invoke() ?: return emptyList()
            return PlayHistoryRepository.toRecentPlays(album, tracks, nowMs)
        }
    }

    data class Recent(val plays: List<PlayHistoryMixPlay>, val source: SeedSource)

    /** A local calendar day in a prior year + its UTC half-open window. */
    data class DayWindow(val year: Int, val startMs: Long, val endMs: Long)

    suspend fun loadRecent(
        isOffline: Boolean,
        source: PlayHistorySource?,
        nowMs: Long,
        minDistinctAlbums: Int = 1
    ): Recent {
        /**
         * Offline is checked before the source, so offline always reports LOCAL even when no
         * source is set.
         */
        if (isOffline) return Recent(emptyList(), SeedSource.LOCAL)
        if (source == null) return Recent(emptyList(), SeedSource.NONE)

        // Look back 14 days.
        val recent = source.fetchPlays(nowMs - 1_209_600_000L, nowMs)
        /**
         * A null fetch (offline, empty range or no answer) or too few distinct albums falls
         * through to the frequent-album tier; with the default minimum of 1, an empty list also
         * falls through.
         */
        if (recent != null && recent.countDistinctAlbums() >= minDistinctAlbums) {
            return Recent(recent, SeedSource.SERVER_PLAYS)
        }

        val topAlbum = source.fetchFrequentAlbumPlays(nowMs)
        /**
         * An empty list counts 0, so it yields NONE unless minDistinctAlbums is 0 or less.
         */
        return if (topAlbum.countDistinctAlbums() >= minDistinctAlbums) {
            Recent(topAlbum, SeedSource.SERVER_FREQUENT)
        } else {
            Recent(emptyList(), SeedSource.NONE)
        }
    }

    fun formatLabel(seedPrefix: String, source: SeedSource): String =
        "$seedPrefix history: ${source.wire}"

    /**
     * Tracks with an empty id are dropped. A null playCount sorts as 0, and the stable sort keeps
     * input order for ties. Timestamps step back one second per rank: nowMs 10_000 gives 10_000,
     * 9_000, 8_000.
     */
    fun toRecentPlays(album: Album, tracks: List<Track>, nowMs: Long): List<PlayHistoryMixPlay> =
        tracks
            .asSequence()
            .filter { it.id.isNotEmpty() }
            .sortedWith(compareByDescending<Track> { it.playCount ?: 0 })
            .mapIndexed { i, t ->
                val aid = t.artistId?.takeIf { it.isNotEmpty() } ?: album.artistId
                // Artist and artistId fall back to the album when null or empty, but albumId falls
                // back only when null.
                val aname = t.artist?.takeIf { it.isNotEmpty() } ?: album.artist
                PlayHistoryMixPlay(
                    track = t.copy(
                        artist = aname,
                        albumId = t.albumId ?: album.id,
                        artistId = aid
                    ),
                    playedAtMs = nowMs - i * 1_000L
                )
            }
            .toList()

    fun List<PlayHistoryMixPlay>.countDistinctAlbums(): Int =
        mapTo(HashSet()) { it.track.albumId }.size

    /**
     * Calendar day windows for each of the previous [years], relative to [nowMs],
     * in [zone]. Windows are half-open `[start, end)`. A year is skipped when the
     * matching day doesn't exist that year (Feb 29 in a non-leap year).
     */
    fun getDayWindows(
        nowMs: Long,
        zone: ZoneId,
        years: Int = 10
    ): List<DayWindow> {
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val monthDay = MonthDay.from(today)
        val out = ArrayList<DayWindow>()
        // Windows run newest first, with k = 1 being last year. A years value of 0 or less gives
        // an empty list.
        for (k in 1..years) {
            val year = today.year - k
            if (!monthDay.isValidYear(year)) continue
            val day = LocalDate.of(year, monthDay.month, monthDay.dayOfMonth)
            val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
            // The next local midnight is used instead of adding 86_400_000, so a DST day yields a
            // 23 or 25 hour window.
            val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            out.add(DayWindow(year, start, end))
        }
        return out
    }

    /**
     * Distinct-track ranking for On This Day. Play counts per (year, track) are
     * ordered by year desc, then count desc, then track id; up to [limit]
     * distinct tracks are returned.
     */
    fun rankTopTracks(hits: List<Pair<DayWindow, PlayHistoryMixPlay>>, limit: Int): List<Track> {
        // Counts plays per (year, track id).
        data class Key(val year: Int, val id: String)

        val counts = LinkedHashMap<Key, Int>()
        val byId = HashMap<String, Track>()
        for ((w, p) in hits) {
            val key = Key(w.year, p.track.id)
            counts[key] = (counts[key] ?: 0) + 1
            byId.putIfAbsent(p.track.id, p.track)
        }

        val ordered = counts.entries.sortedWith(
            compareByDescending<Map.Entry<Key, Int>> { it.key.year }
                .thenByDescending { it.value }
                .thenBy { it.key.id }
        )

        val seen = HashSet<String>()
        val out = ArrayList<Track>()
        for (entry in ordered) {
            // A track that is ranked in several years keeps only its most recent year's position.
            if (!seen.add(entry.key.id)) continue
            val t = byId[entry.key.id]
            if (t != null) out.add(t)
            // Limit must be at least 1, because the check runs after the add. getOnThisDay guards
            // this.
            if (out.size == limit) break
        }
        return out
    }

    /** On This Day loader. Caches the ranked result per calendar day in [zone]. */
    class OnThisDayLoader(private val reads: () -> PlayHistorySource?) {
        /**
         * The key is the ISO local date. A null list means the server answered with no hits that
         * day.
         */
        private var cached: Pair<String, List<Track>?>? = null

        fun clearCache() {
            cached = null
        }

        suspend fun getOnThisDay(
            isOffline: Boolean,
            nowMs: Long,
            zone: ZoneId = ZoneId.systemDefault(),
            limit: Int = 20
        ): OnThisDayAnswer {
            if (isOffline) return OnThisDayAnswer(emptyList(), SeedSource.LOCAL)
            val src = reads() ?: return OnThisDayAnswer(emptyList(), SeedSource.NONE)
            if (limit <= 0) return OnThisDayAnswer(emptyList(), SeedSource.NONE)

            val dayKey = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate().toString()
            cached?.let { (k, v) ->
                if (k == dayKey) {
                    return if (v == null) {
                        OnThisDayAnswer(emptyList(), SeedSource.NONE)
                    } else {
                        // The cached list was cut to the first call's limit, so a later, larger
                        // limit returns no more tracks.
                        OnThisDayAnswer(v.take(limit), SeedSource.SERVER_PLAYS)
                    }
                }
            }

            var sawData = false
            val hits = ArrayList<Pair<DayWindow, PlayHistoryMixPlay>>()
            for (w in getDayWindows(nowMs, zone)) {
                // The first failed fetch stops the scan, and older years are skipped.
                val plays = src.fetchPlays(w.startMs, w.endMs) ?: break
                sawData = true
                for (p in plays) {
                    if (p.playedAtMs >= w.startMs && p.playedAtMs < w.endMs) hits.add(w to p)
                }
            }

            if (hits.isEmpty()) {
                // `sawData` distinguishes "server answered with nothing for
                // any window" from "couldn't reach the server at all" — only
                // cache the former, so a failed fetch doesn't pin an empty
                // result for the day.
                if (sawData) cached = dayKey to null
                return OnThisDayAnswer(emptyList(), SeedSource.NONE)
            }
            val tracks = rankTopTracks(hits, limit)
            cached = dayKey to tracks
            return OnThisDayAnswer(tracks, SeedSource.SERVER_PLAYS)
        }
    }

    data class OnThisDayAnswer(val tracks: List<Track>, val source: SeedSource)
}
