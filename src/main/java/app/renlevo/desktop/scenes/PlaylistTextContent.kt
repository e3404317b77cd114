/*
 * Writes two lines for a playlist into a Column the caller supplies: the given title, then a song
 * count. Each line is clipped to one line with an ellipsis. The title comes from the caller, not
 * from playlist.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors

class PlaylistTextContent(
    private val colors: DesktopColors,
    private val title: String,
    private val playlist: Playlist
) {
    @Composable
    fun ColumnScope.drawPlaylistText() {
        Text(
            text = title,
            style = homeTitleStyle(AppTypography.typography.title),
            color = colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A null songCount is shown as a count of zero, so the subtitle line is always present.
        Text(
            text = QueueTextFormatter.songs(playlist.songCount ?: 0),
            style = homeSubtitleStyle(AppTypography.typography.subtitle),
            color = colors.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
