package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.android.api.librarydoctor.LibraryDoctorState

@Composable
private fun Header(controller: LibraryDoctorController, libraryState: LibraryDoctorState) {
    val colors = DesktopThemeColors.current
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium)) {
        // weight(1f) gives the title column all leftover width, which pushes the spinner, tooltips
        // and button to the right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Library Doctor", color = colors.textPrimary, style = AppTypography.headline)
            // The summary line shows only after a report exists. Before the first check, only the
            // title is shown.
            libraryState.report?.let {
                Text(LibraryDoctorSummary.summarize(it), color = colors.textSecondary, style = AppTypography.body)
            }
        }
        // The spinner and progress text show only while a check is running.
        if (libraryState.isChecking) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), color = colors.accentSolid,
                strokeWidth = 2.dp)
            Text(LibraryDoctorSummary.progressLabel(libraryState.progress),
                color = colors.textSecondary, style = AppTypography.body)
        }
        Tooltip("Every tag write RenleVo made to your files, with Restore.") { tagsHelp(controller) }
        Tooltip("The music folder, the unlock, album page notes and what Library Doctor ignores.") { ignoredHelp(controller) }
        // The label reads "Check Library" until a first report exists. The button is disabled
        // while a check runs, so a second check cannot be started on top of it.
        RenleVoButton(
            text = if (libraryState.report == null) "Check Library" else "Check Again",
            style = ButtonStyle.SECONDARY,
            onClick = controller::checkAgain,
            enabled = !libraryState.isChecking,
        )
    }
}
