/*
 * Composables that show radio artwork from a URL, each resolving its bitmap through ArtworkCache.
 * The URL is parsed into a key pair, or else the raw URL paired with 0. A cached bitmap is read
 * synchronously, and a LaunchedEffect asks the cache to load it on a miss; until then the result
 * is null. The cover, server fill and logo draw nothing while that bitmap is missing. The backdrop
 * instead hands keyed loaders to CrossfadingBackdropArtwork.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.ArtworkCache
import app.renlevo.desktop.CrossfadingBackdropArtwork
import app.renlevo.desktop.isCompactLocal

@Composable
public fun rememberRadioSongCover(artworkUrl: String?): ImageBitmap? {
    // Parsing reruns only when artworkUrl changes, and an unparseable URL is still cached, under
    // the raw string with 0 as its second part.
    val parsed = remember(artworkUrl) { artworkUrl?.let { ArtworkCache.parseArtworkUrl(it) ?: (it to 0) } }
    val cached = parsed?.let { ArtworkCache.getCachedBitmap(it.first, it.second) }
    // Keying on cached == null restarts the effect when the bitmap flips between missing and
    // present; once present, the guard skips loading.
    LaunchedEffect(parsed, cached == null) {
        if (parsed != null && cached == null && artworkUrl != null) {
            // The lambda ignores both arguments and always returns the original URL as the source
            // to load.
            ArtworkCache.getOrLoadCover(parsed.first, parsed.second) { _, _ -> artworkUrl }
        }
    }
    return cached
}

@Composable
public fun RadioSongCover(artworkUrl: String, modifier: Modifier = Modifier.fillMaxSize()) {
    val bitmap = rememberRadioSongCover(artworkUrl) ?: return
    Image(bitmap = bitmap, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
}

@Composable
public fun RadioBlurredBackdrop(artworkUrl: String, modifier: Modifier) {
    // coverMap survives recomposition and keeps every key seen so far with its URL and parsed
    // pair, so the closures can still resolve keys from earlier artwork URLs.
    val coverMap = remember { HashMap<String, Pair<String, Pair<String, Int>>>() }
    val parsed = ArtworkCache.parseArtworkUrl(artworkUrl) ?: (artworkUrl to 0)
    // For example, a parsed pair ("abc", 300) gives the key "abc|300".
    val key = "${parsed.first}|${parsed.second}"
    coverMap[key] = artworkUrl to parsed
    val lookupBitmap: (String) -> ImageBitmap? = { k -> coverMap[k]?.second?.let { ArtworkCache.getCachedBitmap(it.first, it.second) } }
    val coverLoader: suspend (String) -> ImageBitmap? = { k -> coverMap[k]?.let { (url, p) -> ArtworkCache.getOrLoadCover(p.first, p.second) { _, _ -> url } } }
    CrossfadingBackdropArtwork(sourceId = key, loader = lookupBitmap, suspendLoader = coverLoader, enabled = isCompactLocal.current, modifier = modifier.blur(50.dp)) { }
}

@Composable
public fun RadioServerArtworkFill(artworkUrl: String, modifier: Modifier = Modifier.fillMaxSize()) {
    val bitmap = rememberRadioSongCover(artworkUrl) ?: return
    Box(modifier = modifier) {
        // A blurred, cropped copy fills the box behind the Fit copy, so the bands the fitted image
        // leaves empty show blurred artwork.
        Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.fillMaxSize().blur(28.dp).alpha(0.9f), contentScale = ContentScale.Crop)
        Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
    }
}

@Composable
public fun RadioStationLogo(artworkUrl: String, modifier: Modifier = Modifier.fillMaxSize()) {
    val bitmap = rememberRadioSongCover(artworkUrl) ?: return
    Image(bitmap = bitmap, contentDescription = null, modifier = modifier, contentScale = ContentScale.Fit)
}
