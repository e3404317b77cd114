package app.renlevo.android.api.enrich

import app.renlevo.android.api.KeyedDeduplicator
import java.io.IOException
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class LastFmClient(
    private val apiKey: String,
    private val apiSecret: String,
    private val httpClient: OkHttpClient,
    private val sessionKeyProvider: () -> String?,
    private val apiRoot: String,
    private val apiRootProvider: () -> String?,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Data-class equality means entries are shared only when artist, track, limit and owner all
     * match.
     */
    private data class SimilarKey(
        val artist: String,
        val track: String,
        val limit: Int,
        val owner: Any? = null,
    )

    private val cache = KeyedDeduplicator<SimilarKey, List<LastFmSimilarTrack>>(
        scope = CoroutineScope(SupervisorJob()),
        cacheTtl = LastFmConstants.SIMILAR_SONGS_CACHE_TTL,
    )

    /**
     * Fetches a one-time request token from Last.fm.
     * Does NOT persist anything — the caller must open [buildAuthUrl] for the user and
     * then call [fetchSession] once they approve access.
     */
    suspend fun requestToken(): String? {
        val params = mapOf(
            "method" to "auth.getToken",
            "api_key" to apiKey,
        )
        val text = requestSigned(params) ?: return null
        return runCatching {
            // A missing or blank token yields null.
            json.parseToJsonElement(text).jsonObject["token"]?.jsonPrimitive?.content
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * The URL the user must visit to approve access for [token].
     * `https://www.last.fm/api/auth/?api_key=KEY&token=TOKEN`
     */
    fun buildAuthUrl(token: String): String =
        "https://www.last.fm/api/auth/?api_key=$apiKey&token=$token"

    /**
     * Exchanges the approved request token for a session (user name and session key).
     * Nothing is persisted here; the caller keeps the session.
     */
    suspend fun fetchSession(token: String): LastFmSession? {
        val params = mapOf(
            "method" to "auth.getSession",
            "api_key" to apiKey,
            "token" to token,
        )
        val text = requestSigned(params) ?: return null
        return runCatching {
            // An error reply without session, name or key makes !! throw, which runCatching turns
            // into null.
            val session = json.parseToJsonElement(text).jsonObject["session"]!!.jsonObject
            LastFmSession(session["name"]!!.jsonPrimitive.content, session["key"]!!.jsonPrimitive.content)
        }.getOrNull()
    }

    /**
     * Signed GET used by the authentication flow; attaches `api_sig` +
     * `format=json`. A failed call returns null (the auth handshake is interactive).
     */
    private suspend fun requestSigned(params: Map<String, String>): String? = withContext(Dispatchers.IO) {
        val urlBuilder = apiRootUrl().toHttpUrl().newBuilder()
        params.forEach { (k, v) -> urlBuilder.addQueryParameter(k, v) }
        urlBuilder.addQueryParameter("api_sig", sign(params))
        // The signature covers only the request parameters; format is added afterwards and sign
        // skips it anyway.
        urlBuilder.addQueryParameter("format", "json")
        val url = urlBuilder.build()
        // An IOException from the call becomes null instead of propagating.
        runCatching {
            val request = Request.Builder().url(url).build()
            execute(request)
        }.getOrNull()
    }

    /** `md5((sorted key+value) + secret)`, leaving out `format` and `callback`. */
    fun sign(params: Map<String, String>): String {
        // Keys are sorted and joined with no separators, so {method=auth.getToken, api_key=K}
        // signs "api_keyKmethodauth.getToken" followed by the secret.
        val base = params.toSortedMap()
            .filterKeys { it != "format" && it != "callback" }
            .entries.joinToString("") { "${it.key}${it.value}" }
        val digest = MessageDigest.getInstance("MD5")
            .digest((base + apiSecret).toByteArray(Charsets.UTF_8))
        // A negative byte is formatted as its unsigned value, so each byte gives exactly two
        // lowercase hex digits.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Enqueues [request] and suspends until the body arrives; cancelling the coroutine cancels the call. */
    private suspend fun execute(request: Request): String? = suspendCancellableCoroutine { cont ->
        val call = httpClient.newCall(request)
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // When the call fails because the coroutine was cancelled, this resume is ignored.
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is returned whatever the HTTP status, and use closes the response once
                // it is read.
                response.use {
                    val body = try { it.body?.string() } catch (e: IOException) { cont.resumeWithException(e); return }
                    cont.resume(body)
                }
            }
        })
    }

    companion object {
        /**
         * Only empty texts are skipped, not whitespace ones; a null or empty list gives null.
         */
        private fun List<LfmImage>?.lastNonBlankText(): String? =
            orEmpty().mapNotNull { it.text?.takeIf { t -> t.isNotEmpty() } }.lastOrNull()
    }
}
