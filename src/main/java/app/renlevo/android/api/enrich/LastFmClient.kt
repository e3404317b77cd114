package app.renlevo.android.api.enrich

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response

/**
 * Wraps OkHttp calls to the API, turning callbacks into suspending results.
 */
class LastFmClient(
    private val apiKey: String,
    private val baseUrl: String,
) {
    /**
     * Returns the status code and body without checking status, so callers decide what counts as
     * failure.
     */
    private suspend fun executeRequest(req: Request): Pair<Int, String> =
        suspendCancellableCoroutine { cont ->
            val call = http.newCall(req)
            // Registered before enqueue so a coroutine cancelled at any point also cancels the
            // HTTP call.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) { cont.resumeWithException(e) }
                override fun onResponse(call: Call, resp: Response) {
                    resp.use { r ->
                        val body = try { r.body?.string().orEmpty() } catch (e: IOException) {
                            cont.resumeWithException(e); return
                        }
                        cont.resume(r.code to body)
                    }
                }
            })
        }

    private class SignedApiCall(
        private val client: LastFmClient,
        private val method: String,
        private val extra: Map<String, String>,
        private val sk: String?,
    ) {
        suspend fun runSuspend(): JsonObject {
            val params = linkedMapOf<String, String>()
            params["method"] = method
            params["api_key"] = client.apiKey
            // Added after method and api_key, so an extra entry with either key replaces its
            // value.
            params.putAll(extra)
            if (sk != null) params["sk"] = sk
            // The signature is only added to session-authenticated calls.
            val url = client.baseUrl.toHttpUrl().newBuilder().apply {
                params.forEach { (k, v) -> addQueryParameter(k, v) }. also {
                    if (sk != null) addQueryParameter("api_sig", client.sign(params))
                    // Added after signing, so format never takes part in api_sig.
                    addQueryParameter("format", "json")
                }
            }.build()
            val (code, body) = client.executeRequest(Request.Builder().url(url).build())
            // A non-JSON or non-object body becomes null here instead of throwing.
            val obj = runCatching { (client.json.parseToJsonElement(body) as? JsonObject) }.getOrNull()
            // An API error is only raised when its code is numeric.
            when (val e = obj?.get("error")) {
                null -> {}
                else -> {
                    // A non-numeric error falls through to the HTTP status check below.
                    val errorCode = client.jsonToString(e)?.toIntOrNull()
                    if (errorCode != null) throw LastFmException(errorCode, client.jsonToString(obj?.get("message")))
                }
            }
            // Runs after the error check, so an API error wins over a bad status code.
            if (code !in 200..299 || obj == null) throw IOException("HTTP $code")
            return obj
        }
    }

    private inner class ListFetchLambda(
        private val artist: String,
        private val titleOnly: String,
        private val limit: Int,
    ) {
        suspend fun runSuspend(): List<LastFmSimilarTrack> = fetchSimilarTracks(artist, titleOnly, limit)
    }

    /**
     * Unlike executeRequest, any non-2xx status resumes with an IOException.
     */
    private class StringCallback(
        private val cont: CancellableContinuation<String>,
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) { cont.resumeWithException(e) }
        override fun onResponse(call: Call, resp: Response) {
            resp.use { r ->
                if (!r.isSuccessful) { cont.resumeWithException(IOException("HTTP ${r.code}")); return }
                cont.resume(r.body?.string().orEmpty())
            }
        }
    }

    private class CallCancelHandler(private val call: Call) : (Throwable?) -> Unit {
        override fun invoke(p1: Throwable?) { call.cancel() }
    }

    private class NullSupplier : () -> Nothing? {
        override fun invoke(): Nothing? = null
    }
}
