package app.renlevo.desktop

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

// Fetches one size of a cover, optionally stores the bytes on disk, and keeps
// the decoded bitmap in memory. Every miss, whether a failed answer, an empty
// body or a thrown exception, is counted under its key.
internal class CoverFetcher(
    private val url: String,
    private val cover: String,
    private val size: Int,
    private val cache: Boolean,
    private val key: String,
) : suspend (CoroutineScope) -> ImageBitmap? {
    /**
     * The bitmap is cached in memory whenever decoding gives one, even when caching to disk is
     * off.
     */
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? {
        val bitmap =
            runCatching {
                val request = Request.Builder().url(url).build()
                ArtworkCache.httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        // Log the status and content type of a failed answer.
                        val type = response.header("Content-Type") ?: "none"
                        System.err.println(
                            "[RenleVo] artwork: server answered ${response.code} " +
                                "for cover $cover at size $size, content-type $type",
                        )
                        return@use null
                    }
                    // A missing body gives null without a log line, unlike an empty one, yet still
                    // counts as a miss.
                    val bytes = response.body?.bytes() ?: return@use null
                    if (bytes.isEmpty()) {
                        // An empty body is logged and treated as a miss.
                        System.err.println(
                            "[RenleVo] artwork: server answered an empty body for cover $cover at size $size",
                        )
                        return@use null
                    }
                    val decoded = ArtworkCache.decodeScaled(bytes, size)
                    // Only real sizes are written to disk, and only when caching is asked for.
                    if (cache && ArtworkCache.isCacheableSize(size)) ArtworkCache.writeDiskCover(cover, size, bytes)
                    decoded
                }
            }.onFailure {
                System.err.println(
                    "[RenleVo] artwork: fetch failed for cover $cover at size $size: ${it::class.simpleName}: ${it.message}",
                )
            }.getOrNull()
        // On a miss only the count changes; lastAttempt and inFlightKeys keep their entries for
        // that key.
        if (bitmap != null) {
            ArtworkCache.putBitmap(cover, size, bitmap)
            // A success clears the key from the miss count and the other two maps.
            ArtworkCache.missCounts.remove(key)
            ArtworkCache.lastAttempt.remove(key)
            ArtworkCache.inFlightKeys.remove(key)
        } else {
            // merge starts a new key at one and adds one per later miss, so the third failure in a
            // row stores 3.
            ArtworkCache.missCounts.merge(key, 1) { a, b -> a + b }
        }
        return bitmap
    }
}
