package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.TempoClamp
import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.desktop.ArtworkCache
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.system.LocalDesktopTextPercent
import kotlin.math.abs

/**
 * The now-playing bar's mini cover thumbnail under a hover tooltip. Shows the cover resolved by
 * [rememberBarArtwork], or [icon] while no cover is cached.
 *
 * @param artworkUrl The artwork URL of the current track, or null.
 */
@Composable
internal fun MiniArtwork(
    artwork: String?,
    onClick: () -> Unit,
    icon: ImageVector = Icons.Filled.MusicNote,
    contentDescription: String = "Open Mini Player",
    background: Color? = null,
    tint: Color? = null,
    enabled: Boolean = background != null,
) {
    val colors: DesktopThemeColors = DesktopColors.current
    val bitmap = rememberBarArtwork(artwork)
    Tooltip(contentDescription) {
        // Modifier order matters: the square is sized from the bar height, and the clip comes
        // before the background and the click so both keep the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(4.dp))
                .then(if (enabled) Modifier.background(background ?: colors.Rust) else Modifier)
                .clickable(onClickLabel = contentDescription, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap != null) {
                // Crop fills the square without letterboxing covers that are not square.
                Image(bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(icon, contentDescription = contentDescription, tint = tint ?: colors.Foam)
            }
        }
    }
}

/**
 * A trailing time readout showing the time [displayTime] selects from the position and duration,
 * with a leading minus for negative values. Without [onToggle] it is a plain end-aligned label;
 * with it, the label becomes a clickable switch under a tooltip naming the display mode.
 */
@Composable
fun TrailingTimeLabel(displayTime: TimeDisplayMode, positionMs: Long, durationMs: Long, style: TextStyle, color: Color, onToggle: (() -> Unit)?, modifier: Modifier = Modifier) {
    val shown = displayTime.displayedTime(positionMs, durationMs)
    // The formatter always gets the magnitude, and the sign is added here, so -65000 ms shows as
    // "-" followed by the text for 65000 ms.
    val label = (if (shown < 0) "-" else "") + DisplayFormatter.formatMillis(abs(shown))
    // Only the plain label is end-aligned and kept to one unwrapped line.
    if (onToggle == null) return Text(label, modifier = modifier, color = color, textAlign = TextAlign.End, softWrap = false, maxLines = 1, style = style)
    // Clickable readout: the tooltip names the current display mode.
    Tooltip(displayTime.description) {
        Text(label, modifier = modifier.clickable(onClickLabel = displayTime.description, role = Role.Button, onClick = onToggle), color = color, style = style)
    }
}

/**
 * Resolves [artworkUrl] to a cached cover, parsing the URL once per URL and starting the
 * off-thread load when the cover is not cached yet. Returns the cached bitmap, or `null` while
 * it is not cached.
 */
@Composable
fun rememberBarArtwork(artworkUrl: String?): ImageBitmap? {
    // Parsing runs again only when the URL changes, not on every recomposition.
    val target = remember(artworkUrl) { ArtworkCache.parseArtworkUrl(artworkUrl) }
    // The cache is read on every recomposition, so a cover that lands in the cache shows up at the
    // next recomposition without reparsing.
    val cached = target?.let { (key, size) -> ArtworkCache.getCachedBitmap(key, size) }
    // Keyed on the cover's cache state as well as the target, so the effect restarts once a cover
    // becomes cached and then does nothing.
    LaunchedEffect(target, cached == null) {
        val resolved = target
        // The URL check lets the loader lambda return a non-null String; the target check alone
        // does not prove that.
        if (resolved != null && cached == null && artworkUrl != null) {
            ArtworkCache.getOrLoadCover(resolved.first, resolved.second) { _, _ -> artworkUrl }
        }
    }
    return cached
}

/** The bar's band height for the current desktop text scale. */
@Composable
internal fun barBandHeight(): Dp = TempoClamp.bandHeight(LocalDesktopTextPercent.current).dp
