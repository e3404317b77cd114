package app.renlevo.desktop

import androidx.compose.ui.graphics.ImageBitmap
import okhttp3.OkHttpClient

/**
 * Loads cover bitmaps through [ArtworkCache] at a fixed [requestSize].
 */
class ImageBitmapCache(
    okHttp: OkHttpClient? = null,
    // Passed to [ArtworkCache] to switch its disk cache on or off.
    cachingEnabled: () -> Boolean = { true },
    private val requestSize: Int = 400,
    private val urlFor: (String) -> String,
) {
    // ArtworkCache is shared, so the instance built most recently sets the disk-cache switch for
    // every caller.
    init {
        ArtworkCache.setDiskCacheEnabled(cachingEnabled)
    }

    /** Cover for [url] at [requestSize]. */
    fun loadImage(url: String): ImageBitmap? =
        ArtworkCache.getCachedBitmap(url, requestSize)

    /** Blurred cover for [url] at [requestSize]. */
    fun loadScaledImage(url: String, blur: Float): ImageBitmap? =
        ArtworkCache.getBlurredBitmap(url, requestSize, blur)

    /** Awaitable blurred cover, same parameters as [loadScaledImage]. */
    suspend fun loadScaledImageSuspend(url: String, blur: Float): ImageBitmap? =
        ArtworkCache.loadBlurredBitmap(url, requestSize, blur)

    /** Awaitable cover; the request URL is built by [urlFor]. */
    suspend fun loadImageSuspend(url: String): ImageBitmap? =
        ArtworkCache.getOrLoadCover(url, requestSize) { model, _ -> urlFor(model) }

    /** Current on-disk cache size in bytes. */
    val cacheSizeBytes: Long get() = ArtworkCache.getDiskBytes()

    /** Current number of on-disk cached files. */
    val cacheQueueLength: Int get() = ArtworkCache.diskCount

    // Acts on the whole ArtworkCache, so covers loaded by other instances or at other sizes are
    // cleared too.
    fun clearCache() = ArtworkCache.clearAll()

    companion object
}
