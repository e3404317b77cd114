/*
 * Draws artwork slots in Compose: a sharp slot that can show a blurred backdrop and a slot that
 * shows only a blurred image. Both read bitmaps synchronously from an ImageBitmapCache. When that
 * read returns nothing, they start a suspend load, and a later recomposition picks up the result.
 * When LocalPlaceholderVisible is set, drawing goes through RemoteArtworkImpl with the same cache
 * loads. Allowance.tryConsume gates the full-size loads, and a new Allowance is remembered for
 * each path.
 */
package app.renlevo.desktop

import app.renlevo.android.model.GeometryUtils
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Converted to pixels and passed as the scale argument for thumbnail and backdrop loads in Slot.
 */
private val ThumbnailSize = 24.dp
private val DefaultBlurRadius = 50.dp

/**
 * Makes sure the artwork loader has run before the content is drawn.
 */
fun Modifier.drawWithContentAndArtwork(): Modifier =
    this.then(
        Modifier.drawWithContent {
            ArtworkCache.ArtworkLoader.ensureLoaded()
            drawContent()
        },
    )

/**
 * An artwork slot for the image at [path]. Draws through [RemoteArtworkImpl] when
 * [LocalPlaceholderVisible] is set and the slot is visible.
 */
@Composable
fun Slot(
    cache: ImageBitmapCache,
    path: String?,
    modifier: Modifier,
    crossfade: Boolean = true,
    alwaysVisible: Boolean = false,
) {
    val colors = DesktopThemeColors.colors
    // Null when path is null or the cache has no decoded image yet.
    val bitmap = path?.let { cache.loadImage(it) }
    val allowance = remember(path) { Allowance() }
    // Keying on bitmap == null restarts the effect when the bitmap arrives; the body then does
    // nothing because bitmap is no longer null.
    LaunchedEffect(path, bitmap == null) {
        if (path != null && bitmap == null && allowance.tryConsume()) {
            cache.loadImageSuspend(path)
        }
    }
    // alwaysVisible overrides the other flags. For example, crossfade true with LocalShowLabels
    // false gives gate false, so shown and aspect are null and the image is cropped.
    val gate = alwaysVisible || (crossfade && LocalShowLabels.current)
    val shown = if (gate) bitmap else null
    val aspect = shown?.let { GeometryUtils.safeRatio(it.width, it.height) }
    ReportFittedArtworkAspect(aspect)
    Box(modifier = modifier.background(colors.elevated), contentAlignment = Alignment.Center) {
        // The remote thumbnail is drawn in addition to the local image or glyph below, not instead
        // of them.
        if (LocalPlaceholderVisible.current && gate) {
            val px = with(LocalDensity.current) { ThumbnailSize.toPx() }
            RemoteArtworkImpl(
                path = path,
                load = { p -> cache.loadScaledImage(p, px) },
                loadAsync = { p: String -> cache.loadImageSuspend(p); cache.loadScaledImageSuspend(p, px) },
                enabled = LocalIsCompact.current,
                modifier = Modifier.fillMaxSize(),
                variant = RemoteArtworkVariant.Thumbnail,
            )
        }
        if (bitmap != null) {
            // The backdrop is used only with Fit scaling, where letterboxing leaves gaps for it to
            // fill.
            if (gate && !LocalPlaceholderVisible.current) {
                // A blurred rendering of the same image sits behind the sharp one.
                val px = with(LocalDensity.current) { ThumbnailSize.toPx() }
                val blurred = path?.let { cache.loadScaledImage(it, px) }
                LaunchedEffect(path, px, blurred == null) {
                    if (path != null && blurred == null) {
                        cache.loadScaledImageSuspend(path, px)
                    }
                }
                Image(
                    bitmap = blurred ?: bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = if (gate) ContentScale.Fit else ContentScale.Crop,
            )
        } else {
            // No image loaded: show a music-note glyph.
            Text("♪", color = colors.textTertiary, style = AppTypography.placeholderGlyph)
        }
    }
}

@Composable
private fun PlainBlurredSlot(
    cache: ImageBitmapCache,
    path: String?,
    modifier: Modifier,
    blurRadius: Float,
) {
    // Reads only the scaled variant, keyed by the blur radius in pixels, never the full image.
    val bitmap = path?.let { cache.loadScaledImage(it, blurRadius) }
    val allowance = remember(path) { Allowance() }
    LaunchedEffect(path, bitmap == null) {
        if (path != null && bitmap == null) {
            // The full-size load depends on the allowance, but the scaled load is attempted on
            // every run.
            if (allowance.tryConsume()) cache.loadImageSuspend(path)
            cache.loadScaledImageSuspend(path, blurRadius)
        }
    }
    // Unlike Slot, nothing is drawn while the image is missing, so there is no glyph.
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * The artwork at [path] drawn blurred by [blurRadius]; draws through [RemoteArtworkImpl]
 * when [LocalPlaceholderVisible] is set.
 */
@Composable
fun BlurredSlot(
    cache: ImageBitmapCache,
    path: String?,
    modifier: Modifier,
    blurRadius: Dp = DefaultBlurRadius,
) {
    // Converted with the current density; the default is 50.dp.
    val px = with(LocalDensity.current) { blurRadius.toPx() }
    // The local path returns early, so RemoteArtworkImpl is used only while the placeholder is
    // visible.
    if (!LocalPlaceholderVisible.current) {
        PlainBlurredSlot(cache, path, modifier, px)
        return
    }
    RemoteArtworkImpl(
        path = path,
        load = { p -> cache.loadScaledImage(p, px) },
        loadAsync = { p -> cache.loadImageSuspend(p); cache.loadScaledImageSuspend(p, px) },
        enabled = LocalIsCompact.current,
        modifier = modifier,
        variant = RemoteArtworkVariant.Backdrop,
    )
}
