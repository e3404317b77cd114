package app.renlevo.desktop

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

// Hands a decoded cover and an amount to the cache's bitmap transform.
internal class BitmapBlurrer(
    private val bitmap: ImageBitmap,
    private val blur: Float,
) : suspend (CoroutineScope) -> ImageBitmap? {
    /**
     * Passes the amount through unchanged, so a null result comes straight from blurBitmap.
     */
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? = ArtworkCache.blurBitmap(bitmap, blur)
}
