package app.renlevo.desktop

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

/** What a remote artwork layer stands for: a cover's small blurred copy, or the blurred backdrop behind a view. */
enum class RemoteArtworkVariant { Thumbnail, Backdrop }

/**
 * The artwork at [path], cropped to [modifier]: what [load] has at once, else what [loadAsync] brings. With [enabled],
 * a new image fades in over the one before; nothing is drawn while none is loaded.
 */
@Composable
fun RemoteArtworkImpl(
    path: String?,
    load: (String) -> ImageBitmap?,
    loadAsync: suspend (String) -> ImageBitmap?,
    enabled: Boolean,
    modifier: Modifier,
    variant: RemoteArtworkVariant,
) {
    var bitmap by remember(path) { mutableStateOf(path?.let(load)) }
    LaunchedEffect(path) {
        if (path != null && bitmap == null) bitmap = runCatching { loadAsync(path) }.getOrNull()
    }
    val draw: @Composable (ImageBitmap?) -> Unit = { image ->
        image?.let { Image(it, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop) }
    }
    if (enabled) Crossfade(bitmap, label = variant.name) { draw(it) } else draw(bitmap)
}
