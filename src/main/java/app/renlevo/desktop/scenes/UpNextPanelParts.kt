package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import app.renlevo.desktop.DesktopColors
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.PlaylistMix
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.ArtworkCache
import app.renlevo.desktop.onPress

// The Up Next panel's parts that UpNextPanel (UpNextPanel.kt) and its pieces name and no file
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

/** The card of a second playlist mixed into the queue; a click stops the mix. */
@Composable
fun PlaylistMixCard(mix: PlaylistMix, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.elevated).onPress(onClick).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Shuffle, null, Modifier.size(16.dp), tint = colors.accent)
        Text(PlaylistMix.mixedLabel(mix.secondPlaylistName), color = colors.textPrimary, style = AppTypography.caption, maxLines = 1, modifier = Modifier.weight(1f))
        Text(PlaylistMix.STOP, color = colors.accent, style = AppTypography.caption)
    }
}

/** The icon-only pill of the queue panel's pieces; [active] fills it with the accent. */
@Composable
fun ActionPill(
    modifier: Modifier, active: Boolean, colors: DesktopColors, enabled: Boolean, hoverable: Boolean, onClick: () -> Unit,
    focused: Boolean, icon: ImageVector, iconTint: Color, contentDescription: String?,
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Box(
        modifier.clip(CircleShape).background(if (active) colors.accentSolid else if (hoverable && hovered) colors.focused else colors.elevated)
            .border(1.dp, if (focused) colors.accentSolid else colors.focused, CircleShape).hoverable(interaction)
            .then(if (enabled) Modifier.onPress(onClick) else Modifier).padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription, Modifier.size(13.dp), tint = iconTint) }
}

/** [DisclosureHeader] in the argument order of the queue panel's pieces. */
@Composable
fun DisclosureHeader(onToggle: () -> Unit, startInset: Dp, expanded: Boolean, colors: DesktopColors, label: String, badgeCount: Int?) =
    DisclosureHeader(startInset, label, badgeCount, expanded, onToggle, label)

/** The history's Show more row, in [colors]' theme. */
@Composable
internal fun showMoreRow(onClick: () -> Unit, colors: DesktopColors) = ShowMoreRow(onClick)
