package app.renlevo.android.api.enrich

import app.renlevo.android.api.KeyedDeduplicator
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * By default the key provider returns the fixed apiKey.
 */
class LastFmClient @JvmOverloads internal constructor(
    private val apiRoot: String,
    private val apiKey: String,
    private val httpClient: OkHttpClient = OkHttpClient(),
    private val apiKeyProvider: () -> String = { apiKey },
    private val json: Json = defaultJson,
) {
    private val cache = KeyedDeduplicator<SimilarKey, List<LastFmSimilarTrack>>()

    /**
     * Fetches the user's profile: their total play count (Last.fm's `playcount` field)
     * and the year they registered. Returns `null` when the request or decoding fails,
     * or when the response carries no user or no readable play count.
     */
    suspend fun getUserInfo(username: String): LastFmUserInfo? {
        val method = "user.getInfo"
        val params = mapOf("user" to username)
        val response: UserInfoResponse = withContext(Dispatchers.IO) {
            // The URL is built outside runCatching, so a malformed apiRoot throws from toHttpUrl
            // instead of making this method return null.
            val url = apiRoot.toHttpUrl().newBuilder().apply {
                addQueryParameter("method", method)
                addQueryParameter("api_key", resolveApiKey())
                addQueryParameter("format", "json")
                for ((key, value) in params) {
                    addQueryParameter(key, value)
                }
            }.build()
            // Any failure while fetching or decoding yields null.
            runCatching {
                val request = Request.Builder().url(url).build()
                val body = enqueueRequest(request)
                json.decodeFromString(UserInfoResponse.serializer(), body)
            }.getOrNull()
        } ?: return null
        val user = response.user ?: return null
        val playcount = user.playcount?.toLongOrNull() ?: return null
        // A missing or non-numeric registration time only leaves the year null. The profile is
        // still returned. The year is taken in UTC, so "0" gives 1970.
        val registeredYear = user.registered?.unixtime
            ?.toLongOrNull()
            ?.let { Instant.ofEpochSecond(it).atZone(ZoneOffset.UTC).year }
        return LastFmUserInfo(playcount = playcount, registeredYear = registeredYear)
    }

    /**
     * Fetches the user's recent listening history (`user.getRecentTracks`), at most
     * [limit] plays per page. A track marked as currently playing (`@attr.nowplaying`)
     * is excluded, as are tracks without a name.
     *
     * [page] and the optional [from] / [to] Unix-timestamp bounds (seconds) let callers
     * page backwards through the user's history.
     *
     * Throws [LastFmNoAnswerException] when the response has no `recenttracks` body;
     * request and decoding errors are passed on to the caller.
     *
     * @param username the Last.fm username whose history to fetch
     * @param limit page size
     * @param page 1-based page index. Defaults to 1
     * @param from lower bound on scrobble time, in Unix seconds
     * @param to upper bound on scrobble time, in Unix seconds
     */
    suspend fun getRecentTracks(
        username: String,
        limit: Int = 20,
        page: Int = 1,
        from: Long? = null,
        to: Long? = null,
    ): List<LastFmPlay> {
        val method = "user.getRecentTracks"
        val params = buildMap {
            put("user", username)
            put("limit", limit.toString())
            put("page", page.toString())
            if (from != null) put("from", from.toString())
            if (to != null) put("to", to.toString())
        }
        val response: RecentTracksResponse = withContext(Dispatchers.IO) {
            val url = apiRoot.toHttpUrl().newBuilder().apply {
                addQueryParameter("method", method)
                addQueryParameter("api_key", resolveApiKey())
                addQueryParameter("format", "json")
                for ((key, value) in params) {
                    addQueryParameter(key, value)
                }
            }.build()
            // Unlike getUserInfo, nothing here is caught. Network and decoding errors reach the
            // caller.
            val request = Request.Builder().url(url).build()
            val body = enqueueRequest(request)
            json.decodeFromString(RecentTracksResponse.serializer(), body)
        }
        val recentTracks = response.recenttracks ?: throw LastFmNoAnswerException("user.getRecentTracks")
        // A body with no track list is treated as an empty page. Only a missing recenttracks
        // object throws.
        val tracks = recentTracks.track ?: emptyList()
        return tracks
            .filter { it.attr?.nowplaying != "true" }
            .mapNotNull { dto ->
                val title = dto.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // A missing artist becomes an empty string, while a blank album becomes null. The
                // image is the last entry with a non-blank URL. playedAtMs is null when the date
                // is absent or not numeric. For example, uts "1700000000" gives 1700000000000.
                LastFmPlay(
                    name = title,
                    artist = dto.artist?.text.orEmpty(),
                    album = dto.album?.text?.takeIf { it.isNotBlank() },
                    imageUrl = dto.image?.lastOrNull { !it.text.isNullOrBlank() }?.text,
                    // The JSON date is Unix seconds (`uts`); the domain model uses ms.
                    playedAtMs = dto.date?.uts?.toLongOrNull()?.let { it * 1000L },
                )
            }
    }

    companion object {
        /**
         * Unknown response fields are ignored, so extra fields in the JSON do not make decoding
         * fail.
         */
        private val defaultJson = Json { ignoreUnknownKeys = true }
    }
}
