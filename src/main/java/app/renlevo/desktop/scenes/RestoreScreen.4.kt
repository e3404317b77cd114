package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import app.renlevo.desktop.librarydoctor.LibraryDoctorController.Phase
import app.renlevo.desktop.librarydoctor.LibraryDoctorController.Sheet
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.MacWordingFilter

internal object RestoreScreen {
    private fun noOpAction() {}

    @Composable
    private fun ReviewSheetContent(
        libraryState: LibraryDoctorState,
        reviewStateHolder: State<Sheet>,
        scope: ColumnScope
    ) {
        // Reading through the delegate makes this content recompose whenever the sheet state
        // changes.
        val reviewState by reviewStateHolder
        // Each phase renders one pane. Idle renders nothing, and only Writing carries the done and
        // total counts for the progress pane.
        when (val phase = reviewState.phase) {
            Phase.Idle -> Unit
            Phase.Review -> renderReviewPane(scope, libraryState, reviewState)
            is Phase.Writing -> progressPane(
                title = when {
                    reviewState.hasCoverFiles -> MacWordingFilter.sanitize("Moving files to the Trash")
                    reviewState.isLyricsBatch -> "Writing lyrics files"
                    else -> "Writing tags"
                },
                message = when {
                    // Only the Trash wording passes through MacWordingFilter.sanitize; the tag and
                    // lyrics strings are shown as written.
                    reviewState.hasCoverFiles -> MacWordingFilter.sanitize(
                        "Moving the files of the copies you did not keep to the macOS Trash. Nothing is deleted."
                    )
                    // The single flag fix is checked before the lyrics batch, so it keeps its own
                    // one-file message. The title has no such case and falls through to the batch
                    // or tag title.
                    reviewState.isLyricsFlagFix -> "Writing the .lrc file next to the song. The audio file is not changed."
                    reviewState.isLyricsBatch -> "Creating .lrc files next to your songs. The audio files are not changed."
                    else -> "Updating your music files. Only tag fields are changed, never the audio."
                },
                done = phase.done,
                total = phase.total
            )
            Phase.Finished -> resultsPane(scope, libraryState, reviewState)
        }
    }
}
