package app.renlevo.desktop

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

// Decodes the disk file of a cover at the given size; no network traffic.
internal class CoverLoader(
    private val url: String,
    private val size: Int,
) : suspend (CoroutineScope) -> ImageBitmap? {
    /**
     * The path comes from url and size, so only that exact size is tried.
     */
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? =
        ArtworkCache.decodeFile(ArtworkCache.coverPath(url, size), size)
}
