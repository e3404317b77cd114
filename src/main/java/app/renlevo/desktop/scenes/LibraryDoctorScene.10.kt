/*
 * Two helpers act on a LibraryDoctorState's run history by entry id: showRun calls show, and
 * hideRunIcon draws a small close icon that calls hide when clicked. Both pass only entry.id, so
 * what showing or hiding does is decided in RunHistory.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.LibraryDoctorAlbumPart
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.RenleVoType
import app.renlevo.desktop.clickableIcon
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.RunHistory
import java.nio.file.Path

private fun showRun(state: LibraryDoctorState, entry: RunHistory.Entry) {
    state.runHistory.show(entry.id)
}

@Composable
private fun hideRunIcon(state: LibraryDoctorState, entry: RunHistory.Entry) {
    val c = DesktopThemeColors.current
    // The hide call runs only on click, not when the icon is composed.
    Icon(
        Icons.Filled.Close,
        contentDescription = "Hide",
        modifier = Modifier.size(16.dp).clickableIcon { state.runHistory.hide(entry.id) },
        tint = c.textSecondary,
    )
}
