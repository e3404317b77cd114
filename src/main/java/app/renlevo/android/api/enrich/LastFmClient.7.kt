/*
 * Fetches tracks similar to a given artist and title from a JSON web API and maps them to
 * LastFmSimilarTrack values. fetchSimilarTracks routes every lookup through the client's
 * KeyedDeduplicator, keyed by artist, track and limit, and may first route it through a
 * SearchCacheHolder found in the coroutine context. On a miss, requestSimilarTracks builds and
 * sends the query on the IO dispatcher, then decodes the response and filters it.
 */
package app.renlevo.android.api.enrich

import app.renlevo.android.api.KeyedDeduplicator
import app.renlevo.android.api.SearchCacheHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlin.coroutines.coroutineContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class LastFmClient internal constructor(
    private val apiRoot: String,
    private val apiKey2: String,
    private val httpClient: OkHttpClient,
    private val apiKeyProvider: () -> String,
    private val json: Json,
    cache: KeyedDeduplicator<SimilarKey, List<LastFmSimilarTrack>>,
) {
    /**
     * Builds the deduplicator from requestPermits and shares one companion Json instance across
     * clients.
     */
    constructor(
        apiRoot: String,
        apiKey2: String,
        httpClient: OkHttpClient,
        requestPermits: Int,
        apiKeyProvider: () -> String,
    ) : this(
        apiRoot = apiRoot,
        apiKey2 = apiKey2,
        httpClient = httpClient,
        apiKeyProvider = apiKeyProvider,
        json = LastFmClient.defaultJson,
        cache = KeyedDeduplicator(requestPermits),
    )

    companion object {
        private val defaultJson: Json = Json { configureJsonOptions() }
    }
    private val cache = cache

    suspend fun fetchSimilarTracks(
        artist: String,
        track: String,
        limit: Int = 10,
    ): List<LastFmSimilarTrack> {
        // A holder in the coroutine context adds its own deduplication layer on top of the client cache.
        val holder = coroutineContext[SearchCacheHolder.KEY]
        return if (holder != null) {
            // Unlike the inner key, this outer key also carries the client itself.
            val key = SimilarKey(artist, track, limit, this)
            holder.enrichedCache
                .computeOnce(key) { cache.computeOnce(SimilarKey(artist, track, limit)) { requestSimilarTracks(artist, track, limit) } }
        } else {
            // A null from a failed request becomes an empty list for the caller.
            cache.computeOnce(SimilarKey(artist, track, limit)) { requestSimilarTracks(artist, track, limit) }
        } ?: emptyList()
    }

    private suspend fun requestSimilarTracks(
        artist: String,
        track: String,
        limit: Int,
    ): List<LastFmSimilarTrack>? {
        val method = "track.getSimilar"
        // The limit is sent as text, so a limit of 10 becomes "10".
        val params = mapOf("artist" to artist, "track" to track, "limit" to limit.toString(), "autocorrect" to "1")
        // Request or decoding failures yield null rather than an exception.
        val response = withContext(Dispatchers.IO) {
            val url = apiRoot.toHttpUrl().newBuilder().apply {
                addQueryParameter("method", method)
                addQueryParameter("api_key", apiKey())
                addQueryParameter("format", "json")
                params.forEach { (key, value) -> addQueryParameter(key, value) }
            }.build()
            runCatching {
                val raw = enqueueRequest(Request.Builder().url(url).build())
                json.decodeFromString<SimilarTracksResponse>(raw)
            }.getOrNull()
        } ?: return null
        // A response without similartracks or track yields an empty list, not null.
        return response
            .similartracks
            ?.track
            .orEmpty()
            .mapNotNull { dto ->
                val title = dto.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val artistName = dto.artist?.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // The cover is the last image whose text is not blank, or null if there is none.
                LastFmSimilarTrack(artistName = artistName, title = title, coverUrl = dto.image?.lastOrNull { !it.text.isNullOrBlank() }?.text)
            }
    }

}
