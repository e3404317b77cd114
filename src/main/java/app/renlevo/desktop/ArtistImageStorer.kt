package app.renlevo.desktop

import app.renlevo.android.model.CreditSync
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

// Downloads one artist image into the disk cache and reports whether it was stored.
internal class ArtistImageStorer(
    private val url: String,
    private val cover: String,
    private val size: Int,
) : suspend (CoroutineScope) -> CreditSync.StoreResult {
    override suspend fun invoke(scope: CoroutineScope): CreditSync.StoreResult =
        runCatching {
            val request = Request.Builder().url(url).build()
            ArtworkCache.httpClient.newCall(request).execute().use { response ->
                val bytes = response.body?.bytes()
                // MISSING marks an answer with no image; UNAVAILABLE below covers a failed write
                // or a thrown exception.
                if (!response.isSuccessful || bytes == null || bytes.isEmpty()) {
                    // A failed or empty answer means the server has no image.
                    return@use CreditSync.StoreResult.MISSING
                }
                ArtworkCache.writeDiskCover(cover, size, bytes)
                // Check disk rather than assume the write succeeded.
                if (ArtworkCache.hasDiskCover(cover, size)) {
                    CreditSync.StoreResult.STORED
                } else {
                    CreditSync.StoreResult.UNAVAILABLE
                }
            }
        }.getOrElse {
            // Any exception, from the request or the disk write, ends as UNAVAILABLE instead of
            // propagating.
            System.err.println(
                "[RenleVo] artwork: artist image $cover at size $size not stored: ${it::class.simpleName}",
            )
            CreditSync.StoreResult.UNAVAILABLE
        }
}
