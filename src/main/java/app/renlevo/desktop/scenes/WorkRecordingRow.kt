package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.WorkRecording
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.desktopClickable

/**
 * A recording of a searched work ([RecordingItemContent]): the album that holds it, then its artist, year and how
 * many of its songs are the work's; a click runs [onSelect] (opens the album).
 */
@Composable
internal fun showWorkRecordingRow(recording: WorkRecording, onSelect: () -> Unit) {
    val colors = DesktopThemeColors.colors
    Column(Modifier.fillMaxWidth().desktopClickable(onSelect).padding(horizontal = 8.dp, vertical = 6.dp)) {
        Text(recording.albumName, color = colors.textPrimary, style = AppTypography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        val songs = recording.tracks.size.let { if (it == 1) "1 song" else "$it songs" }
        Text(listOfNotNull(recording.artist, recording.year?.toString(), songs).joinToString(" · "),
            color = colors.textSecondary, style = AppTypography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
