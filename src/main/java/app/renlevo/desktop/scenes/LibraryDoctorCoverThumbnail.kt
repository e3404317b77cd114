/*
 * Decodes encoded image bytes away from the UI thread and shows them as a small thumbnail with
 * rounded corners. CoverThumbnail starts with no bitmap, has readBitmap decode on the default
 * dispatcher, and recomposes when the result arrives.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

@Composable
internal fun CoverThumbnail(bytes: ByteArray, sizeDp: Dp) {
    // Keyed on bytes, so passing a different array instance restarts the decode; arrays compare by
    // reference, so equal contents in a new array still restart it.
    val bitmap: ImageBitmap? by produceState<ImageBitmap?>(null, bytes) {
        value = readBitmap(bytes)
    }
    val image = bitmap ?: return  // nothing drawn until decoded, or if decoding failed
    Image(
        bitmap = image,
        contentDescription = null,
        modifier = Modifier.size(sizeDp).clip(RoundedCornerShape(4.dp)),
        contentScale = ContentScale.Fit,
    )
}

suspend fun readBitmap(bytes: ByteArray?): ImageBitmap? {
    // Null input returns at once without switching threads.
    if (bytes == null) return null
    // Keeps the CPU-bound decode off the calling thread.
    return withContext(Dispatchers.Default) {
        // Any failure while decoding yields null.
        try {
            SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
        } catch (_: Throwable) {
            null
        }
    }
}
