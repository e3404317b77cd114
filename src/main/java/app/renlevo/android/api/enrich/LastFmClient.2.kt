/*
 * Fetches artist details and a user's top artists from the Last.fm web API and turns the JSON
 * replies into plain Kotlin values. Each public suspend function first collects its query
 * parameters in a map. It then builds the URL on the IO dispatcher from the resolved root plus
 * method, api_key and format=json, sends it through enqueueRequest and decodes the body. A failed
 * request or failed decoding ends as null, which callers see as a null result or an empty list.
 */
package app.renlevo.android.api.enrich

import app.renlevo.android.api.KeyedDeduplicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * apiRootProvider is called again on every request, so a changed root applies from the next call,
 * and a null from it falls back to apiRoot.
 */
class LastFmClient @JvmOverloads constructor(
    private val apiKey: String,
    private val sharedSecret: String,
    private val okHttp: OkHttpClient,
    private val sessionKeyProvider: () -> String? = { null },
    @JvmField val apiRoot: String = "https://ws.audioscrobbler.com/2.0/",
    private val apiRootProvider: (() -> String?)? = null,
) {
    // The provider's root wins; the fixed root is the fallback.
    private fun resolveApiRoot(): String =
        apiRootProvider?.invoke() ?: apiRoot

    // Ignoring unknown keys lets a response carry fields the response classes do not declare
    // without decoding failing.
    private val json: Json = Json {
        ignoreUnknownKeys = true
    }

    private val inFlight = KeyedDeduplicator<SimilarKey, List<LastFmSimilarTrack>>(false)

    /**
     * Fetch artist info from Last.fm's artist.getInfo.
     * Returns null when the request or the parsing fails.
     */
    suspend fun fetchEnrichedArtist(
        artistName: String,
        username: String?,
    ): ArtistEnrichment? {
        val params = buildMap {
            put("artist", artistName)
            // The username parameter is left out entirely when null rather than sent empty.
            if (username != null) put("username", username)
            put("autocorrect", "1")
        }
        val resp: ArtistInfoResponse? = withContext(Dispatchers.IO) {
            val url = resolveApiRoot().toHttpUrl().newBuilder()
                .addQueryParameter("method", "artist.getInfo")
                .addQueryParameter("api_key", apiKey)
                .addQueryParameter("format", "json")
                .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
                .build()
            // Failures while sending and while decoding are both turned into null here.
            runCatching {
                val request = Request.Builder().url(url).build()
                val body = enqueueRequest(request)
                json.decodeFromString(ArtistInfoResponse.serializer(), body)
            }.getOrNull()
        }

        // A decoded response with no artist object is treated like a failure and yields null.
        val artist = resp?.artist ?: return null

        val bioText = cleanBioSummary(artist.bio?.summary)

        // Stats arrive as strings, so "1234" becomes 1234L while a blank or non-numeric value
        // becomes null. Missing tag or similar lists become empty lists.
        return ArtistEnrichment(
            bio = bioText,
            listeners = artist.stats?.listeners?.toLongOrNull(),
            playcount = artist.stats?.playcount?.toLongOrNull(),
            tags = artist.tags?.tag?.mapNotNull { it.name } ?: emptyList(),
            similar = artist.similar?.artist?.mapNotNull { it.name } ?: emptyList(),
            // Last image in the list with a non-blank URL
            imageUrl = artist.image
                ?.lastOrNull { it.text?.isNotBlank() == true }
                ?.text,
        )
    }

    /**
     * Get user's top artist names.
     */
    suspend fun fetchTopArtistNames(
        user: String,
        limit: Int = 20,
        period: String = "3month",
    ): List<String> {
        // The limit is sent as text, so the default 20 becomes "20".
        val params = mapOf(
            "user" to user,
            "limit" to limit.toString(),
            "period" to period,
        )
        val resp: TopArtistsResponse? = withContext(Dispatchers.IO) {
            val url = resolveApiRoot().toHttpUrl().newBuilder()
                .addQueryParameter("method", "user.getTopArtists")
                .addQueryParameter("api_key", apiKey)
                .addQueryParameter("format", "json")
                .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
                .build()
            runCatching {
                val request = Request.Builder().url(url).build()
                val body = enqueueRequest(request)
                json.decodeFromString(TopArtistsResponse.serializer(), body)
            }.getOrNull()
        }
        // Null or blank names are dropped, and a failed request gives an empty list, the same
        // result as a user with no top artists.
        return resp?.topartists?.artist
            ?.mapNotNull { it.name }
            ?.filter { it.isNotBlank() }
            ?: emptyList()
    }

    companion object {
        private val DEFAULT_JSON: Json = Json {
            ignoreUnknownKeys = true
        }
    }
}
