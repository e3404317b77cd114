/*
 * Fetches a Last.fm user's most-played artists or tracks from the web API and turns the JSON
 * answers into ranked lists. Each public call builds a GET URL from baseUrl with method, api_key,
 * format=json and its own parameters, then sends it through enqueueRequest. It decodes the body on
 * Dispatchers.IO and filters the results on the caller's context. A missing top-level list is
 * reported as LastFmNoAnswerException, while an empty list is returned as empty.
 */
package app.renlevo.android.api.enrich

import android.os.SystemClock
import app.renlevo.android.api.KeyedDeduplicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The primary constructor is internal, so only code in this module can choose baseUrl, the cache
 * and the clock.
 */
class LastFmClient internal constructor(
    private val baseUrl: String,
    private val apiKey: String,
    private val httpClient: OkHttpClient,
    private val json: Json = defaultJson,
    private val cache: KeyedDeduplicator<SimilarKey, List<LastFmSimilarTrack>> =
        KeyedDeduplicator(ttlMillis = SIMILAR_TRACKS_TTL_MILLIS, maxSize = SIMILAR_TRACKS_MAX_ENTRIES),
    private val nowElapsedMillis: () -> Long = SystemClock::elapsedRealtime,
) {
    /**
     * Public entry point: pins baseUrl to API_ROOT and keeps the default cache and clock.
     */
    constructor(
        apiKey: String,
        httpClient: OkHttpClient,
        json: Json = defaultJson,
    ) : this(
        baseUrl = API_ROOT,
        apiKey = apiKey,
        httpClient = httpClient,
        json = json,
    )

    private val enqueueMutex = Mutex()

    /**
     * Top N artistes les plus ecoutes d'un user Last.fm au fil d'une `period`.
     *
     * Les artistes sans nom sont ignores ; un `playcount` absent ou illisible vaut 0.
     * La `period` est passee brute en query.
     */
    suspend fun getTopArtists(
        user: String,
        limit: Int = 10,
        period: String = "overall",
    ): List<LastFmRankedArtist> {
        val method = "user.getTopArtists"
        val params = mapOf(
            "user" to user,
            "limit" to limit.toString(),
            "period" to period,
        )
        // URL building, the request and JSON decoding all run on the IO dispatcher, so a decoding
        // exception leaves this call before any mapping is done.
        val response = withContext(Dispatchers.IO) {
            val url = baseUrl.toHttpUrl().newBuilder().apply {
                addQueryParameter("method", method)
                addQueryParameter("api_key", apiKey)
                addQueryParameter("format", "json")
                // OkHttp's addQueryParameter encodes each value, so a user name containing spaces
                // or '&' stays a single parameter.
                for ((key, value) in params) {
                    addQueryParameter(key, value)
                }
            }.build()
            val body = enqueueRequest(Request.Builder().url(url).build())
            json.decodeFromString(TopArtistsResponse.serializer(), body)
        }
        // Example: entries {name:"", playcount:"5"} and {name:"Air", playcount:"x"} give only
        // ("Air", 0). If topartists or its artist field is null, the call throws instead of
        // returning an empty list.
        return response.topartists?.artist
            ?.mapNotNull { dto ->
                val name = dto.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // playcount arrives as a string: "1200" becomes 1200, while null or non-numeric
                // text becomes 0.
                LastFmRankedArtist(name = name, playcount = dto.playcount?.toLongOrNull() ?: 0L)
            }
            ?: throw LastFmNoAnswerException("user.getTopArtists")
    }

    /**
     * Top N tracks les plus ecoutes d'un user Last.fm au fil d'une `period`.
     *
     * Recupere egalement le `artist.mbid` quand Last.fm l'expose (un mbid vide devient null).
     */
    suspend fun getTopTracks(
        user: String,
        limit: Int = 10,
        period: String = "overall",
    ): List<LastFmRankedTrack> {
        val method = "user.getTopTracks"
        val params = mapOf(
            "user" to user,
            "limit" to limit.toString(),
            "period" to period,
        )
        val response = withContext(Dispatchers.IO) {
            val url = baseUrl.toHttpUrl().newBuilder().apply {
                addQueryParameter("method", method)
                addQueryParameter("api_key", apiKey)
                addQueryParameter("format", "json")
                for ((key, value) in params) {
                    addQueryParameter(key, value)
                }
            }.build()
            val body = enqueueRequest(Request.Builder().url(url).build())
            json.decodeFromString(TopTracksResponse.serializer(), body)
        }
        // Same rule as for artists: a null toptracks or track list throws, and tracks with blank
        // names are dropped.
        return response.toptracks?.track
            ?.mapNotNull { dto ->
                val name = dto.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // A track whose artist or artist name is missing is still kept, with artistName as
                // "".
                LastFmRankedTrack(
                    name = name,
                    artistName = dto.artist?.name.orEmpty(),
                    playcount = dto.playcount?.toLongOrNull() ?: 0L,
                    artistMbid = dto.artist?.mbid?.takeIf { it.isNotBlank() },
                )
            }
            ?: throw LastFmNoAnswerException("user.getTopTracks")
    }
}
