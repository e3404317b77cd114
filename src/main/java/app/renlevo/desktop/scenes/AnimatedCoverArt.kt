package app.renlevo.desktop.scenes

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
import app.renlevo.desktop.isCompactLocal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Shows an animated cover-art file via [AnimatedImageDecoder] and its frame
 * durations, looping it with `delay`. Renders nothing when no path is given,
 * in compact-local mode, or while the cover is still loading or cannot be
 * decoded.
 *
 * The decoder is bound to the file it was decoded from: a `LaunchedEffect`
 * loads and decodes each incoming path on the IO dispatcher and assigns it,
 * together with that path, into one state cell — a path mismatch means the
 * caller has moved on, so render nothing rather than ever showing one track's
 * pixels tagged with another's path.
 *
 * @param path cover-art file path, or null.
 * @param loader reads the raw bytes of the file.
 */
@Composable
fun AnimatedCoverArt(path: String?, loader: suspend (String) -> ByteArray?, modifier: Modifier = Modifier) {
    if (path == null || isCompactLocal.current) return
    var coverPair: Pair<String, AnimatedImageDecoder?>? by remember { mutableStateOf<Pair<String, AnimatedImageDecoder?>?>(null) }
    LaunchedEffect(path) {
        // Missing bytes or an undecodable file both leave a null decoder.
        val decoded = withContext(Dispatchers.IO) { loader(path)?.let(AnimatedImageDecoder.Companion::decode) }
        coverPair = path to decoded
    }
    // Until the effect decodes the new path, the state still holds the previous path's decoder, so
    // render nothing rather than its frames.
    val (_, second) = coverPair?.takeIf { (coverPathKey, _) -> coverPathKey == path } ?: return
    val decoder = second ?: return
    // Keyed on decoder so a new cover never starts with the old cover's last frame.
    var playback by remember(decoder) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(decoder) {
        // Frames are chosen from elapsed wall time since t0, not a loop count, so a slow iteration
        // skips frames instead of drifting.
        val t0 = System.nanoTime()
        withContext(Dispatchers.Default) {
            while (true) {
                val elapsedMs = (System.nanoTime() - t0) / 1_000_000
                playback = decoder.getFrame(decoder.frameDurations.indexAt(elapsedMs))
                // The clock is read again after getFrame, so the wait is based on time already
                // spent fetching the frame.
                val done = (System.nanoTime() - t0) / 1_000_000
                delay(decoder.frameDurations.timeUntilNextStep(done))
            }
        }
    }
    val bitmap = playback ?: return
    Image(
        bitmap = bitmap,
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}
