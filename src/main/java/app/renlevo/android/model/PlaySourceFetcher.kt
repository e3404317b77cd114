package app.renlevo.android.model

import java.util.Calendar
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Play-source logic. Two fetch paths:
 *
 * - [fetchForYear]: the year waterfall. Server plays come first, then Last.fm,
 *   then ListenBrainz (current year only), then an on-device fallback.
 * - [fetchForRange]: the custom-range path. Server plays come first, then
 *   Last.fm, then the on-device fallback.
 */
object PlaySourceFetcher {
    /** First (inclusive) and last (inclusive) millisecond of [year], capped at [nowMs]. */
    fun yearBounds(
        year: Int,
        nowMs: Long,
    ): Pair<Long, Long> {
        val start =
            Calendar.getInstance().apply {
                // clear() zeroes every field, including milliseconds, so the start is exactly
                // midnight in the device's default time zone rather than carrying the current
                // clock's milliseconds.
                clear()
                set(year, Calendar.JANUARY, 1, 0, 0, 0)
            }
        val end =
            Calendar.getInstance().apply {
                clear()
                set(year, Calendar.DECEMBER, 31, 23, 59, 59)
                set(Calendar.MILLISECOND, 999)
            }
        // Capping at nowMs means the current year ends "now". For a year after nowMs, end falls
        // before start.
        return start.timeInMillis to minOf(end.timeInMillis, nowMs)
    }

    /** True when [ms] falls inside calendar year [year]. */
    fun isInYear(
        year: Int,
        ms: Long,
    ): Boolean =
        Calendar
            .getInstance()
            .apply { timeInMillis = ms }
            .get(Calendar.YEAR) == year

    /**
     * The year waterfall. Tries sources in order and returns the first that
     * yields at least one track; if all come back empty it returns an empty
     * outcome that lists every source attempted.
     */
    suspend fun fetchForYear(
        year: Int,
        nowMs: Long,
        sources: PlayHistoryMixSources,
    ): PlayHistoryMixOutcome {
        val (start, end) = yearBounds(year, nowMs)
        val attempted = mutableListOf<PlayHistoryMixSource>()

        // 1) Server history (preferred).
        attempted += PlayHistoryMixSource.SERVER
        val serverPlays = sources.serverPlays(start, end)
        topTracks(serverPlays, 50).takeIf { it.isNotEmpty() }?.let {
            return PlayHistoryMixOutcome(it, PlayHistoryMixSource.SERVER, attempted)
        }

        // 2) Last.fm.
        if (sources.isLastFmConnected) {
            attempted += PlayHistoryMixSource.LAST_FM
            sources.lastFmTracks()?.takeIf { it.isNotEmpty() }?.let {
                return PlayHistoryMixOutcome(it, PlayHistoryMixSource.LAST_FM, attempted)
            }
        }

        // 3) ListenBrainz — current year only.
        if (sources.isListenBrainzConnected && isInYear(year, nowMs)) {
            attempted += PlayHistoryMixSource.LISTEN_BRAINZ
            val rows = sources.listenBrainzRows()
            if (!rows.isNullOrEmpty()) {
                sources.resolve(rows, 50)?.takeIf { it.isNotEmpty() }?.let { tracks ->
                    return PlayHistoryMixOutcome(tracks, PlayHistoryMixSource.LISTEN_BRAINZ, attempted)
                }
            }
        }

        // 4) On-device plays — last resort.
        attempted += PlayHistoryMixSource.DEVICE
        val deviceTracks = sources.deviceTracks()
        // This is the final step, so the outcome's source is null only when every source came back
        // empty.
        return PlayHistoryMixOutcome(
            deviceTracks,
            if (deviceTracks.isEmpty()) null else PlayHistoryMixSource.DEVICE,
            attempted,
        )
    }

    /**
     * Custom-range path: server plays, then Last.fm when connected, then the
     * device fallback. ListenBrainz is not consulted here.
     */
    suspend fun fetchForRange(
        startMs: Long,
        endMs: Long,
        sources: PlayHistoryMixSources,
    ): PlayHistoryMixOutcome {
        val attempted = mutableListOf<PlayHistoryMixSource>()

        attempted += PlayHistoryMixSource.SERVER
        // A zero or negative range skips the server query, but SERVER is still recorded as
        // attempted.
        val serverTracks =
            if (startMs >= endMs) emptyList() else topTracks(sources.serverPlays(startMs, endMs), 50)
        if (serverTracks.isNotEmpty()) {
            return PlayHistoryMixOutcome(serverTracks, PlayHistoryMixSource.SERVER, attempted)
        }

        // Last.fm scrobbles carry a timestamp, so a connected account can win a
        // custom range the same way it wins a calendar year.
        if (sources.isLastFmConnected) {
            attempted += PlayHistoryMixSource.LAST_FM
            val lastFmTracks = sources.lastFmTracks()
            if (!lastFmTracks.isNullOrEmpty()) {
                return PlayHistoryMixOutcome(lastFmTracks, PlayHistoryMixSource.LAST_FM, attempted)
            }
        }

        attempted += PlayHistoryMixSource.DEVICE
        val deviceTracks = sources.deviceTracks()
        return PlayHistoryMixOutcome(
            deviceTracks,
            if (deviceTracks.isEmpty()) null else PlayHistoryMixSource.DEVICE,
            attempted,
        )
    }

    /**
     * Maps the attempted sources to a scrobble status: Last.fm, ListenBrainz,
     * both, or no plays when neither was consulted.
     */
    fun resolveStatus(attempted: List<PlayHistoryMixSource>): ScrobbleSource {
        val lastFm = attempted.contains(PlayHistoryMixSource.LAST_FM)
        val brainz = attempted.contains(PlayHistoryMixSource.LISTEN_BRAINZ)
        // SERVER and DEVICE do not affect the status. Last.fm and ListenBrainz appear in attempted
        // only when they are connected, and ListenBrainz only for the current year.
        return when {
            lastFm && brainz -> ScrobbleSource.LAST_FM_AND_LISTEN_BRAINZ
            lastFm -> ScrobbleSource.LAST_FM
            brainz -> ScrobbleSource.LISTEN_BRAINZ
            else -> ScrobbleSource.NO_PLAYS
        }
    }

    /**
     * Per-track tally used by [topTracks]: play count, most recent play time
     * and the track itself.
     */
    data class Tally(
        var count: Int,
        var last: Long,
        val track: Track,
    )

    /**
     * Tally plays by track id and return the top [limit] tracks, most-played
     * first. Ties break by most-recent play, then lexically by id for a stable
     * order.
     */
    fun topTracks(
        plays: List<PlayHistoryMixPlay>,
        limit: Int,
    ): List<Track> {
        if (limit <= 0 || plays.isEmpty()) return emptyList()
        val tally = LinkedHashMap<String, Tally>()
        for (p in plays) {
            val key = p.track.id
            // Plays whose track id is empty are never counted or returned.
            if (key.isEmpty()) continue
            val existing = tally[key]
            if (existing == null) {
                tally[key] = Tally(1, p.playedAtMs, p.track)
            } else {
                existing.count += 1
                existing.last = maxOf(existing.last, p.playedAtMs)
            }
        }
        /**
         * For plays A@5, B@9, A@3, A has count 2 and last 5, and B has count 1. The result is [A,
         * B]. With equal counts, the later last play wins, then the smaller id.
         */
        return tally.entries
            .sortedWith(
                compareByDescending<Map.Entry<String, Tally>> { it.value.count }
                    .thenByDescending { it.value.last }
                    .thenBy { it.key },
            ).take(limit)
            .map { it.value.track }
    }

    /**
     * Resolve `(artist, title)` pairs, de-duplicating by track id and
     * preserving the input's relative order. Bounded by [limit]; a failed
     * lookup skips just that pair. Returns null when nothing resolved.
     *
     * Runs all lookups concurrently.
     */
    suspend fun collectUnique(
        pairs: List<Pair<String, String>>,
        limit: Int,
        via: suspend (String) -> Track?,
    ): List<Track>? {
        if (pairs.isEmpty() || limit <= 0) return null
        val resolved =
            coroutineScope {
                // Every pair is looked up at once, even past limit. awaitAll keeps results in
                // input order, so the de-duplication below follows input order.
                pairs
                    .map { (artist, title) ->
                        val query = "$artist $title"
                        // A thrown lookup becomes null, so one failure does not cancel the other
                        // lookups.
                        async { runCatching { via(query) }.getOrNull() }
                    }.awaitAll()
            }
        val seen = HashSet<String>()
        val out = mutableListOf<Track>()
        for (track in resolved) {
            if (track != null && seen.add(track.id)) {
                out += track
                // The limit counts unique tracks, not pairs.
                if (out.size >= limit) break
            }
        }
        return out.takeIf { it.isNotEmpty() }
    }

    /**
     * De-duplicate `(artist, title)` pairs case-insensitively, preserving order.
     */
    fun distinctPairs(pairs: List<Pair<String, String>>): List<Pair<String, String>> {
        val seen = HashSet<String>()
        return pairs.filter { (artist, title) ->
            seen.add("${artist.lowercase()}|${title.lowercase()}")
        }
    }
}
