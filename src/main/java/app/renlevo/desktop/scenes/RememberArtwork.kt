package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import app.renlevo.desktop.CoverCache

/** The image at [url], fetched once per url; null with no url, until it has loaded, or when it fails. */
@Composable
fun rememberArtwork(url: String?): ImageBitmap? {
    var image by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) {
        if (url != null) image = CoverCache.downloadBytes(url)?.let { runCatching { CoverCache.decodeScaled(it, 300) }.getOrNull() }
    }
    return image
}
