package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

/**
 * A song in Search's lists ([SearchTrackRow]): the library's song row ([SongRow.renderLibraryTrackRow]), with its
 * number in place of the cover when [showNumber]. A click plays it ([onClick]); with Ctrl or Shift held it goes to
 * [onSelectionMode] instead. [queue] is the selection it is part of.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun TrackRow(
    track: Track,
    index: Int,
    showNumber: Boolean,
    onClick: () -> Unit,
    artwork: @Composable (String, Modifier) -> Unit,
    selected: Boolean = false,
    compact: Boolean = false,
    queue: List<Track>? = null,
    onSelectionMode: ((SelectionMode) -> Unit)? = null,
    isOffline: Boolean = false,
) = SongRow.renderLibraryTrackRow(
    track, index, false, onClick, artwork, isSelected = selected, queueTracks = queue,
    onSelectQueueTracks = onSelectionMode ?: { onClick() }, showArtwork = !showNumber,
)

/**
 * A downloaded song's row on its collection's page: the track number on an album's page, else the cover; the song
 * that plays in the accent colour; the artist where [showArtist]; [missingLabel] once the server no longer has the
 * song; the download mark where [isDownloaded].
 */
@Composable
fun SongRow(
    track: Track,
    index: Int,
    isCurrent: Boolean,
    onClick: () -> Unit,
    artworkContent: @Composable (String?, Modifier) -> Unit,
    showArtist: Boolean,
    isDownloaded: Boolean,
    missingLabel: String?,
    inAlbum: Boolean,
) {
    val colors = DesktopThemeColors.colors
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).onPress(onClick).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (inAlbum) Text("${track.trackNumber ?: (index + 1)}", color = colors.textTertiary, style = AppTypography.bodySmall)
        else artworkContent(track.coverArtId, Modifier.size(40.dp).clip(RoundedCornerShape(4.dp)))
        Column(Modifier.weight(1f)) {
            Text(track.title, color = if (isCurrent) colors.accentSolid else colors.textPrimary, style = AppTypography.bodyMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            val line = listOfNotNull(track.artist?.takeIf { showArtist }, missingLabel).joinToString(" · ")
            if (line.isNotEmpty()) Text(line, color = colors.textSecondary, style = AppTypography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (isDownloaded) Icon(Icons.Filled.ArrowCircleDown, "Downloaded", Modifier.size(14.dp), tint = colors.accentSolid)
        track.duration?.let { seconds -> Text("%d:%02d".format(seconds / 60, seconds % 60), color = colors.textTertiary, style = AppTypography.bodySmall) }
    }
}
