/*
 * Wraps the HTTP API of one Subsonic-style server. Requests get a user agent and per-endpoint
 * custom headers, run asynchronously on OkHttp inside a cancellable coroutine, and have their
 * bodies decoded by a lenient JSON parser into envelope or payload types. A volatile flag records
 * that the server has been recognised, and after that the check is skipped. Search builds its
 * query, count, offset and music-folder parameters and then goes through fetchRawResponse.
 */
package app.renlevo.android.api

import app.renlevo.android.api.dto.OpenSubsonicExtensionsPayload
import app.renlevo.android.api.dto.SubsonicEnvelope
import app.renlevo.android.api.dto.SubsonicEnvelopeWrapper
import app.renlevo.android.api.dto.TokenInfoPayload
import app.renlevo.android.model.AllSongsPaging
import app.renlevo.android.model.AskedHistoryStore
import app.renlevo.android.model.ClientIdProvider
import app.renlevo.android.model.CustomHeaderFilter
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class SubsonicApi(
    private val serverConfig: ServerConfig,
    private val httpClient: OkHttpClient = SubsonicHttpClient.build(serverConfig),
) {
    private val baseUrl: String = serverConfig.baseUrl.normalizeSubsonicBaseUrl()
    private val credentials = SubsonicUrlBuilder.of(
        serverConfig.username,
        serverConfig.password,
        serverConfig.effectiveApiKey,
        ClientIdProvider.getClientName(),
    )
    /**
     * Unknown keys are ignored, so extra fields in server responses do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Set once an OctoFiesta server has been detected; further checks are skipped.
    @Volatile
    private var closed = false

    private suspend fun checkOctoFiesta(endpoint: String, text: String) {
        if (closed) return
        // This is true when AskedHistoryStore has an entry for the raw body. It is also true when
        // the endpoint is getOpenSubsonicExtensions and the body lists an extension named
        // octoFiesta. A body that fails to decode counts as false through runCatching instead of
        // throwing.
        val isSupported = AskedHistoryStore.lookup(text) != null ||
            (endpoint == "getOpenSubsonicExtensions" &&
                runCatching {
                    withContext(Dispatchers.Default) {
                        json.decodeFromString(OpenSubsonicExtensionsPayload.serializer(), text)
                    }.openSubsonicExtensions.any { ext -> ext.name == "octoFiesta" }
                }.getOrDefault(false))
        if (isSupported) {
            // The flag is set before emitting, so every later call returns early at the guard
            // above and the refresh is emitted at most once per instance.
            closed = true
            RefreshBus.emitRefresh()
        }
    }

    /**
     * Headers are applied in order: User-Agent, then custom headers, then client-id headers when
     * omitUserAgent is true. Because header() replaces values with the same name, a later source
     * overrides an earlier one.
     */
    private fun buildRequest(url: HttpUrl, omitUserAgent: Boolean = false): Request {
        val builder = Request.Builder().url(url)
        UserAgentBuilder.userAgent()?.let { builder.header("User-Agent", it) }
        // The full URL string is passed as the endpoint for header filtering.
        builder.addHeaders(url.toString())
        if (omitUserAgent) {
            ClientIdProvider.headers().forEach { (name, value) -> builder.header(name, value) }
        }
        return builder.build()
    }

    private suspend fun executeRequest(req: Request): String {
        // A stored blocking failure is thrown before any network call is made.
        Blocking.getBlockedFailure()?.let { throw it }
        return executeCall(req)
    }

    private suspend fun executeCall(req: Request, client: OkHttpClient = httpClient): String =
        suspendCancellableCoroutine { cont ->
            val call = client.newCall(req)
            // If the coroutine is cancelled, the handler receives the call. The enqueued callback
            // resumes the continuation once the response arrives.
            cont.invokeOnCancellation(CallCancelHandler(call))
            call.enqueue(ResponseBodyCallback(cont))
        }

    /**
     * For example, ids ["1","2"] give two musicFolderId pairs and ignore the fallback. Empty ids
     * with fallback "3" give one pair, and empty ids with a null fallback give no pairs.
     */
    private fun musicFolderParams(serverIds: List<String>, fallback: String? = null): List<Pair<String, String>> =
        serverIds.ifEmpty { listOfNotNull(fallback) }.map { "musicFolderId" to it }

    suspend fun fetchUsername(): String {
        val raw = fetchRawResponse("tokenInfo")
        val payload = withContext(Dispatchers.Default) {
            json.decodeFromString(TokenInfoPayload.serializer(), raw)
        }
        // A missing or blank username becomes an ApiErrorException with code -1.
        return payload.tokenInfo?.username
            ?.takeIf { username -> username.isNotBlank() }
            ?: throw SubsonicException.ApiErrorException(-1, "missing tokenInfo")
    }

    private fun parseEnvelope(body: String): SubsonicEnvelope =
        decode(body, SubsonicEnvelopeWrapper.serializer()).response

    private fun <T> decode(body: String, serializer: DeserializationStrategy<T>): T =
        try {
            json.decodeFromString(serializer, body)
        } catch (e: SerializationException) {
            throw SubsonicException.ParseException(e)
        } catch (e: IllegalArgumentException) {
            throw SubsonicException.ParseException(e)
        }

    fun requestHeaders(endpoint: String): Map<String, String> =
        CustomHeaderFilter.sanitizeHeaders(endpoint, serverConfig.baseUrl, serverConfig.customHeaders).orEmpty()

    private fun Request.Builder.addHeaders(endpoint: String): Request.Builder =
        apply {
            requestHeaders(endpoint).forEach { (name, value) -> header(name, value) }
        }

    private fun createPager(): TrackSearchClient = TrackSearchClient(this)

    private fun createNoRetryClient(): OkHttpClient =
        httpClient.newBuilder().retryOnConnectionFailure(false).build()

    private suspend fun search(
        serverIds: List<String>,
        select: String?,
        query: String,
        artistCount: Int,
        albumCount: Int,
        songCount: Int,
        songOffset: Int,
        artistOffset: Int,
        albumOffset: Int,
    ): String {
        val params = buildMap {
            put("query", query)
            put("artistCount", artistCount.toString())
            put("albumCount", albumCount.toString())
            put("songCount", songCount.toString())
            // Counts are always sent, but offsets are sent only when positive. A songOffset of 50
            // adds songOffset=50, and 0 adds nothing.
            if (songOffset > 0) put("songOffset", songOffset.toString())
            if (artistOffset > 0) put("artistOffset", artistOffset.toString())
            if (albumOffset > 0) put("albumOffset", albumOffset.toString())
        }
        return fetchRawResponse(
            "search3",
            params,
            musicFolderParams(serverIds, select),
        )
    }

    /**
     * Passes the page query, two zeros, page.count, the folder and page.offset to searchCached,
     * and keeps only the tracks.
     */
    private suspend fun loadSongs(page: AllSongsPaging.Page, selectedFolderId: String?): List<Track> =
        searchCached(
            page.query,
            0,
            0,
            page.count,
            selectedFolderId,
            page.offset,
        ).tracks

    data class PlaylistRead(
        val playlist: Playlist,
        val tracks: List<Track>,
        val undecodableSongCount: Int,
        val serverSongCount: Int?,
    )

    companion object {
        suspend fun testConnection(url: String, httpClient: OkHttpClient): Boolean =
            withContext(Dispatchers.IO) {
                ApiKeySupportProbe(url, httpClient).execute()
            }
    }
}
