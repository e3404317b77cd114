package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

// Reads one URL into bytes through the shared OkHttp client. A failed
// answer or an empty body gives null.
internal class ByteFetcher(
    private val url: String,
) : suspend (CoroutineScope) -> ByteArray? {
    override suspend fun invoke(scope: CoroutineScope): ByteArray? =
        try {
            val request = Request.Builder().url(url).build()
            // use closes the response on every path, whether bytes are read or a failed status
            // gives null.
            ArtworkCache.httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.bytes()?.takeIf { it.isNotEmpty() } else null
            }
        } catch (error: Throwable) {
            // Any failure is a miss, never a thrown exception out of the fetcher.
            null
        }
}
