package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.PlaylistMix
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.ArtworkCache
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.onPress

// The Up Next panel's parts that UpNextPanel (UpNextPanelKt.kt) and its pieces name and no file
// holds, written from those callers.

/** The cover behind [url] from the artwork cache, loaded off the UI thread; null until it is there. */
@Composable
fun loadCoverImage(url: String?): ImageBitmap? {
    val target = remember(url) { ArtworkCache.parseArtworkUrl(url) }
    val cached = target?.let { (key, size) -> ArtworkCache.getCachedBitmap(key, size) }
    LaunchedEffect(target, cached == null) {
        if (target != null && cached == null && url != null) ArtworkCache.getOrLoadCover(target.first, target.second) { _, _ -> url }
    }
    return cached
}

/** A small round button of the panel's header. */
@Composable
fun PanelButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier.size(30.dp).clip(CircleShape).background(AppTheme.colors.elevated).onPress(onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** The card of a second playlist mixed into the queue. */
@Composable
fun PlaylistMixCard(mix: PlaylistMix, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.elevated).onPress(onClick).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Shuffle, null, Modifier.size(16.dp), tint = colors.accent)
        Text("Mixed with ${mix.secondPlaylistName}", color = colors.textPrimary, style = AppTypography.caption, maxLines = 1)
    }
}

/**
 * A queue row: a press plays it; its buttons move it up or down ([onReorder] from, to) and take it
 * out of the queue ([onRemoveAt]).
 */
@Composable
fun QueueTrackRow(
    horizontalPadding: Dp,
    track: Track,
    artwork: @Composable (url: String, modifier: Modifier) -> Unit,
    index: Int,
    size: Int,
    onRemoveAt: ((Int) -> Unit)?,
    onReorder: ((Int, Int) -> Unit)?,
    suggested: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    Row(
        Modifier.fillMaxWidth().onPress(onClick).padding(horizontal = horizontalPadding, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(36.dp).clip(RoundedCornerShape(4.dp)).background(colors.elevated)) {
            track.coverArtId?.let { artwork(it, Modifier.size(36.dp)) }
        }
        Column(Modifier.weight(1f)) {
            Text(track.title, color = colors.textPrimary, style = AppTypography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist.orEmpty(), color = colors.textSecondary, style = AppTypography.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A smart-shuffle suggestion is marked.
        if (suggested) SmartShuffleSuggestedBadge(colors.textSecondary)
        onReorder?.let { move ->
            if (index > 0) RowButton(Icons.Filled.KeyboardArrowUp, "Move up") { move(index, index - 1) }
            if (index < size - 1) RowButton(Icons.Filled.KeyboardArrowDown, "Move down") { move(index, index + 1) }
        }
        onRemoveAt?.let { remove -> RowButton(Icons.Filled.Close, "Remove from queue") { remove(index) } }
    }
}

@Composable
private fun RowButton(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, onClick: () -> Unit) {
    Tooltip(label) {
        Box(Modifier.size(24.dp).clip(CircleShape).onPress(onClick), contentAlignment = Alignment.Center) {
            Icon(icon, label, Modifier.size(16.dp), tint = AppTheme.colors.textSecondary)
        }
    }
}
