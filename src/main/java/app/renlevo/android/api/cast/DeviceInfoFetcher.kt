/*
 * Fetches a URL over HTTP through StreamResolver.resolveUrl, which calls back into the fetch
 * lambda with a URL and timeout and receives a Fetched record. Each fetch builds a client with
 * that call timeout and records the status, the final request URL and the Content-Type. It keeps
 * the body only when StreamResolver.isPlaylist accepts the response. Any exception becomes null.
 */
package app.renlevo.android.api.cast

import app.renlevo.android.model.dlna.StreamResolver
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal object DeviceInfoFetcher {
    fun fetchDescription(
        client: OkHttpClient,
        url: String,
        timeoutMillis: Long = 6_000,
    ): String? = StreamResolver.resolveUrl(
        url = url,
        timeoutMs = timeoutMillis,
        fetch = { resolvedUrl, fetchTimeoutMillis -> fetchDeviceInfoOrNull(client, resolvedUrl, fetchTimeoutMillis) },
    )

    private fun fetchDeviceInfoOrNull(
        client: OkHttpClient,
        url: String,
        timeoutMillis: Long,
    ): StreamResolver.Fetched? = runCatching {
        val request = Request.Builder().url(url).build()
        val response = client.newBuilder()
            .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .build()
            .newCall(request)
            .execute()

        // use closes the response on every path, including when reading the body throws.
        response.use { fetched ->
            val finalUrl = fetched.request.url.toString()
            val contentType = fetched.header("Content-Type")
            // Failed or non-playlist responses still yield a Fetched with a null body, so the
            // resolver sees their status and type without the body being read.
            val body = if (!fetched.isSuccessful || !StreamResolver.isPlaylist(finalUrl, contentType)) {
                null
            } else {
                readResponseBody(fetched)
            }
            StreamResolver.Fetched(
                status = fetched.code,
                landedUrl = finalUrl,
                contentType = contentType,
                body = body,
            )
        }
    }.getOrNull()

    private fun readResponseBody(response: Response): String? {
        val source = response.body?.source() ?: return null
        // The buffer may end up holding more or fewer bytes than requested, so minOf caps the
        // read: a 10 KB body reads 10 KB, and a 200 KB body reads 65,536 bytes.
        source.request(65_536)
        val bytes = minOf(source.buffer.size, 65_536L)
        return source.buffer.readUtf8(bytes)
    }
}
