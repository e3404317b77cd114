package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.clickWithKeys

/** The library's song rows ([SingleRowContent]). */
object SongRow {
    /**
     * A song's row: cover (with a play mark on the [isCurrent] song, full while [isPlaying]), title, artist
     * and album, length. A click runs [onClick]; with Ctrl or Shift it goes to [onSelectQueueTracks]. A marked
     * row ([isUploading]: in the selection) is tinted, and a row that is not [enabled] is dimmed and takes no
     * click. [queueTracks], the selection the row is part of when it holds several, is for its menu, which the
     * caller holds.
     */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    fun renderLibraryTrackRow(
        track: Track,
        index: Int,
        isCurrent: Boolean,
        onClick: () -> Unit,
        artwork: @Composable (String, Modifier) -> Unit,
        isPlaying: Boolean,
        isUploading: Boolean,
        enabled: Boolean,
        queueTracks: List<Track>?,
        onSelectQueueTracks: (SelectionMode) -> Unit,
    ) {
        val c = DesktopThemeColors.colors
        Row(
            Modifier.fillMaxWidth()
                .background(if (isUploading) c.focused else Color.Transparent)
                .then(if (enabled) Modifier.clickWithKeys(onSelectQueueTracks, onClick) else Modifier.alpha(0.5f))
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
        ) {
            Box(Modifier.size(36.dp).background(c.surface), contentAlignment = Alignment.Center) {
                track.coverArtId?.let { artwork(it, Modifier.fillMaxSize()) }
                if (isCurrent) Icon(Icons.Filled.PlayArrow, null, Modifier.size(16.dp), tint = c.accentSolid.copy(alpha = if (isPlaying) 1f else 0.5f))
            }
            Column(Modifier.weight(1f)) {
                Text(track.title, color = if (isCurrent) c.accentSolid else c.textPrimary, style = AppTypography.body, maxLines = 1)
                Text(listOfNotNull(track.artist, track.album).joinToString(" · "), color = c.textSecondary, style = AppTypography.caption, maxLines = 1)
            }
            Text(formatDuration(track.duration), color = c.textSecondary, style = AppTypography.caption)
        }
    }
}
