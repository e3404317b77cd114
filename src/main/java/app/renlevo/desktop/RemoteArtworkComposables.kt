/*
 * Draws an already decoded remote artwork bitmap filling its parent; both functions render the
 * same way, so the regular and large tiles differ only by the size their caller gives them.
 */
package app.renlevo.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

/** Remote artwork image tiles. */
object RemoteArtworkComposables {

    @Composable
    fun remoteArtworkContent(bitmap: ImageBitmap) {
        // Crop scales the image to cover the whole box and trims the overflow, so non-square art
        // keeps its ratio.
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }

    @Composable
    fun remoteArtworkLargeContent(bitmap: ImageBitmap) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
