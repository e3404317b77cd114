/*
 * Draws one playlist cell for a grid. A square rounded cover is filled by the caller's artwork
 * lambda, and a row under it holds the label and Play and Shuffle icons. Clicking the cover, Play
 * or Shuffle runs its own callback, and selection shows only as an accent border on the cover.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.tileClickable

/** A playlist in a grid: its cover, [displayLabel] under it with Play and Shuffle; a click on the cover runs [onClick]. */
@Composable
fun PlaylistTile(
    playlist: Playlist,
    displayLabel: String,
    selected: Boolean,
    onClick: () -> Unit,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    artwork: @Composable (String, Modifier) -> Unit,
) {
    val colors = DesktopThemeColors.colors
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Square by aspect ratio and clipped to rounded corners; the input-background colour shows
        // wherever the artwork leaves the cover uncovered.
        val cover = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(8.dp)).background(colors.inputBackground)
        // When selected, a 2dp accent border in the same rounded shape is added after the clip and
        // background, so it draws on top of them. The click handler comes last, so the whole cover
        // area opens the playlist.
        Box((if (selected) cover.border(2.dp, colors.accentSolid, RoundedCornerShape(8.dp)) else cover).tileClickable(onClick)) {
            // The artwork key falls back to the playlist id when the playlist has no cover art id.
            artwork(playlist.coverArtId ?: playlist.id, Modifier.fillMaxSize())
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the label take only the width the two icons leave, so a long name is
            // cut to one line with an ellipsis instead of pushing the icons out.
            Text(displayLabel, color = colors.textPrimary, style = AppTypography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // The icons sit outside the cover box, so clicking them runs only onPlay or onShuffle
            // and never onClick.
            Icon(Icons.Filled.PlayArrow, "Play", tint = colors.textSecondary, modifier = Modifier.size(20.dp).tileClickable(onPlay))
            Icon(Icons.Filled.Shuffle, "Shuffle", tint = colors.textSecondary, modifier = Modifier.size(20.dp).tileClickable(onShuffle))
        }
    }
}
