package app.renlevo.desktop

import androidx.compose.ui.graphics.ImageBitmap

/** The cover cache under the name most callers use; it is [CoverCache]. */
typealias ArtworkCache = CoverCache

/** The disk cover's bytes of [base] at exactly [px]; [CoverCache.loadDiskBytes]. */
fun CoverCache.readDiskCover(base: String, px: Int): ByteArray? = loadDiskBytes(base, px)

/** The cover loader by id, as `ArtworkCache.ArtworkLoader` reads it. */
val CoverCache.ArtworkLoader: ArtworkLoader get() = app.renlevo.desktop.ArtworkLoader

/** Covers by id at a size for callers that hold no server: [urlFor] is the signed-in server's cover address. */
object ArtworkLoader {
    @Volatile
    var urlFor: (String, Int) -> String? = { _, _ -> null }

    private val swept = java.util.concurrent.atomic.AtomicBoolean(false)

    /** The one sweep of the disk cache ([listCoverFiles]) has been started; it runs off the calling thread. */
    fun ensureLoaded() {
        if (swept.compareAndSet(false, true)) Thread { CoverCache.listCoverFiles() }.apply { isDaemon = true }.start()
    }

    /** The cover [id] at [maxDim] pixels, from memory, disk or the server; null when it cannot be had. */
    suspend fun load(id: String, maxDim: Int): ImageBitmap? = CoverCache.getOrLoadCover(id, maxDim, urlFor)
}
