/*
 * Wraps a Last.fm-style JSON API. Each call builds a GET URL from apiRoot with method, api_key and
 * format=json, runs it through executeRequest on the IO dispatcher, and decodes the body with the
 * shared lenient Json. fetchScrobbles loops over pages and maps each entry to LastFmScrobble,
 * while getLovedTracks makes a single request and converts it with toTracks. In both, a decoded
 * body without its top-level object raises LastFmNoAnswerException.
 */
package app.renlevo.android.api.enrich

import app.renlevo.android.api.ResponseCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * apiRoot must be an absolute URL that toHttpUrl accepts, or every request throws
 * IllegalArgumentException before any network call.
 */
class LastFmClient(
    private val apiRoot: String,
    private val apiKey: String,
    private val httpClient: OkHttpClient,
) {
    private val json = defaultJson
    private val cache = ResponseCache<SimilarKey, List<LastFmSimilarTrack>>()

    /**
     * Fetch a user's recently-scrobbled tracks from `user.getRecentTracks`.
     * Reads `200` entries per page, for at most `limit` pages. `nowplaying`
     * entries are skipped, as are entries without a title or a parseable
     * `uts`. Entries missing an artist are kept.
     */
    suspend fun fetchScrobbles(
        user: String,
        from: Long? = null,
        limit: Int = 50,
        to: Long? = null,
    ): List<LastFmScrobble> {
        // Sent as the per-request limit, while the method's limit caps the number of pages:
        // limit=50 reads at most 50 × 200 = 10,000 entries.
        val pageSize = 200
        val result = mutableListOf<LastFmScrobble>()
        var page = 1
        while (page <= limit) {
            val params =
                buildMap {
                    put("user", user)
                    put("limit", pageSize.toString())
                    put("page", page.toString())
                    // The from and to bounds are added only when non-null, and are passed through
                    // unchanged.
                    from?.let { put("from", it.toString()) }
                    to?.let { put("to", it.toString()) }
                }
            val response: RecentTracksResponse =
                withContext(Dispatchers.IO) {
                    val urlBuilder =
                        "$apiRoot"
                            .toHttpUrl()
                            .newBuilder()
                            .addQueryParameter("method", "user.getRecentTracks")
                            .addQueryParameter("api_key", apiKey)
                            .addQueryParameter("format", "json")
                    params.forEach { (name, value) -> urlBuilder.addQueryParameter(name, value) }
                    val request = Request.Builder().url(urlBuilder.build()).build()
                    val body = executeRequest(request)
                    json.decodeFromString(RecentTracksResponse.serializer(), body)
                }
            // A body that decodes but lacks recenttracks counts as no answer, not as an empty
            // history.
            val recent = response.recenttracks ?: throw LastFmNoAnswerException("user.getRecentTracks")
            val raw = recent.track.orEmpty()
            // Skip now-playing entries.
            val listed = raw.filter { it.attr?.nowplaying != "true" }
            // A page holding only now-playing entries also ends paging here.
            if (listed.isEmpty()) break
            val plays =
                listed
                    .mapNotNull { dto ->
                        val title = dto.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                        // uts is in seconds and becomes milliseconds below, so uts 60 gives
                        // playedAtMs 60000.
                        val uts = dto.date?.uts?.toLongOrNull() ?: return@mapNotNull null
                        LastFmScrobble(
                            title = title,
                            artist = dto.artist?.text?.takeIf { it.isNotBlank() },
                            album = dto.album?.text?.takeIf { it.isNotBlank() },
                            playedAtMs = uts * 1000L,
                            artworkUrl = dto.image?.lastOrNull { !it.text.isNullOrBlank() }?.text,
                        )
                    }
            result.addAll(plays)
            // No more pages: fewer entries than the page size came back,
            // or the last allowed page has been read.
            if (listed.size < pageSize || page == limit) break
            page++
        }
        return result
    }

    // ── Loved tracks ─────────────────────────────────────────────────────────

    /**
     * Fetch a user's loved tracks via `user.getLovedTracks`.
     */
    suspend fun getLovedTracks(
        user: String,
        limit: Int = 1000,
    ): List<LastFmPlay> {
        // Here limit is an entry count for one request, and no paging follows.
        val params = mapOf("user" to user, "limit" to limit.toString())
        val response: LovedTracksResponse =
            withContext(Dispatchers.IO) {
                val urlBuilder =
                    "$apiRoot"
                        .toHttpUrl()
                        .newBuilder()
                        .addQueryParameter("method", "user.getLovedTracks")
                        .addQueryParameter("api_key", apiKey)
                        .addQueryParameter("format", "json")
                params.forEach { (name, value) -> urlBuilder.addQueryParameter(name, value) }
                val request = Request.Builder().url(urlBuilder.build()).build()
                val body = executeRequest(request)
                json.decodeFromString(LovedTracksResponse.serializer(), body)
            }
        return response.lovedtracks?.toTracks() ?: throw LastFmNoAnswerException("user.getLovedTracks")
    }

    companion object {
        /**
         * Unknown response fields are ignored instead of failing decoding, so only the modeled
         * fields must match.
         */
        private val defaultJson = Json { ignoreUnknownKeys = true }
    }
}
