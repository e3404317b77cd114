/*
 * Calls the Last.fm web API over OkHttp. The two read methods build a GET URL from method,
 * api_key, format=json and per-call parameters, then decode the body as TrackInfoResponse on
 * Dispatchers.IO. Each maps the decoded track to a result, or returns null on any failure.
 * setLoved sends a form POST carrying the value from apiKeyProvider as sk, plus a signature that
 * sign computes over the form parameters.
 */
package app.renlevo.android.api.enrich

import app.renlevo.android.api.KeyedDeduplicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class LastFmClient(
    private val apiKey: String,
    private val baseUrl: String,
    private val httpClient: OkHttpClient,
    private val apiKeyProvider: () -> String?,
) {
    companion object {
        private val defaultJson = Json { ignoreUnknownKeys = true }

        /**
         * Returns the url of the last image whose url is non-blank, or null for a null, empty or
         * all-blank list; urls ["", "a", "b", " "] give "b".
         */
        private fun List<LastFmImage>?.lastNonBlankText(): String? =
            this?.lastOrNull { !it.url.isNullOrBlank() }?.url
    }

    private val json: Json = defaultJson
    private val cache: KeyedDeduplicator<SimilarKey, List<LastFmSimilarTrack>> =
        KeyedDeduplicator()

    suspend fun fetchTrackInfo(
        artist: String,
        track: String,
        username: String? = null,
    ): TrackEnrichment? {
        val method = "track.getInfo"
        // username is added only when non-null; autocorrect is always sent as 1.
        val params = buildMap {
            put("artist", artist)
            put("track", track)
            username?.let { put("username", it) }
            put("autocorrect", "1")
        }
        val parsed = withContext(Dispatchers.IO) {
            val url = baseUrl.toHttpUrl().newBuilder().apply {
                addQueryParameter("method", method)
                addQueryParameter("api_key", apiKey)
                addQueryParameter("format", "json")
                params.forEach { (key, value) -> addQueryParameter(key, value) }
            }.build()
            // Network, HTTP and decoding failures all collapse to null, so callers cannot tell an
            // error from a missing track.
            runCatching {
                val req = Request.Builder().url(url).build()
                json.decodeFromString<TrackInfoResponse>(enqueueRequest(req))
            }.getOrNull()
        }
        val t = parsed?.track ?: return null
        return TrackEnrichment(
            listeners = t.listeners?.toLongOrNull(),
            playCount = t.playcount?.toLongOrNull(),
            userLoved = t.userloved == "1",
            toptags = t.toptags?.tag.orEmpty().mapNotNull { it.name },
            albumArtUrl = t.album?.image.lastNonBlankText(),
        )
    }

    suspend fun fetchUserPlayCount(artist: String, track: String, username: String): Long? {
        val method = "track.getInfo"
        val params = mapOf(
            "artist" to artist,
            "track" to track,
            "username" to username,
            "autocorrect" to "1",
        )
        val parsed = withContext(Dispatchers.IO) {
            val url = baseUrl.toHttpUrl().newBuilder().apply {
                addQueryParameter("method", method)
                addQueryParameter("api_key", apiKey)
                addQueryParameter("format", "json")
                params.forEach { (key, value) -> addQueryParameter(key, value) }
            }.build()
            runCatching {
                val req = Request.Builder().url(url).build()
                json.decodeFromString<TrackInfoResponse>(enqueueRequest(req))
            }.getOrNull()
        }
        val up = parsed?.track?.userplaycount ?: return null
        // Only a JSON primitive is read, with its content trimmed, so "  42 " gives 42, while an
        // object or array gives null.
        return when (up) {
            is JsonPrimitive -> up.content.trim().toLongOrNull()
            else -> null
        }
    }

    suspend fun setLoved(artist: String, track: String, loved: Boolean): Boolean {
        // Without a value from apiKeyProvider, no request is made and false is returned.
        val sk = apiKeyProvider() ?: return false
        val method = if (loved) "track.love" else "track.unlove"
        val params = mapOf(
            "method" to method,
            "artist" to artist,
            "track" to track,
            "api_key" to apiKey,
            "sk" to sk,
        )
        // The signature covers only these five parameters; api_sig and format are added afterwards
        // and are not part of the signed set.
        val apiSig = sign(params)

        val body = FormBody.Builder().apply {
            params.forEach { (k, v) -> add(k, v) }
            add("api_sig", apiSig)
            add("format", "json")
        }.build()

        val req = Request.Builder().url(resolveApiRoot()).post(body).build()
        // True whenever enqueueRequest returns without throwing; the response body is never
        // inspected.
        return runCatching {
            enqueueRequest(req)
        }.isSuccess
    }
}
