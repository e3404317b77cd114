package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap

/** The image at [url] through the artwork cache ([loadCoverImage]); null with no url or until it has loaded. */
@Composable
fun rememberArtwork(url: String?): ImageBitmap? = loadCoverImage(url)
