package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.librarydoctor.RawResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The desktop network fetcher: plain [OkHttpClient] requests, plus the pause callers put
 * between paced requests.
 */
object LibraryHttpFetcher {

    /** The pause between two paced requests: 1.1 seconds. */
    val delayBetweenRequests: suspend () -> Unit = { delay(1_100) }

    /**
     * One [OkHttpClient] request per call, run on the IO dispatcher. The body's bytes (empty
     * when there is no body) come back with the status code; this layer moves bytes, no more.
     */
    fun httpFetcher(
        client: OkHttpClient,
    ): suspend (String, String) -> RawResponse = { url, userAgent ->
        withContext(Dispatchers.IO) {
            // execute() blocks, hence the IO dispatcher; use closes the response so its connection
            // is released. A non-2xx status still returns normally with its code, while a network
            // failure throws.
            client.newCall(
                Request.Builder().url(url).header("User-Agent", userAgent).build()
            ).execute().use { response ->
                RawResponse(response.body?.bytes() ?: ByteArray(0), response.code)
            }
        }
    }
}
