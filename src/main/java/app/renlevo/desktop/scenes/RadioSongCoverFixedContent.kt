/*
 * Shows cover art through one prebuilt lambda: the given bitmap fills all available space.
 * ContentScale.Crop keeps its aspect ratio and trims whatever overflows the bounds.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

internal object RadioSongCoverFixedContent {
    val coverImageLambda: @Composable (ImageBitmap) -> Unit = { bitmap -> showImage(bitmap) }

    @Composable
    private fun showImage(bitmap: ImageBitmap) {
        // A null contentDescription marks the cover as decorative for accessibility.
        Image(
            bitmap = bitmap,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
    }
}
