package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.platformWording

/**
 * Shown once a fix has run: a summary of the result, a note on what happens next,
 * the result list and the Done button.
 */
@Composable
private fun ColumnScope.ResultsPane(
    screen: LibraryDoctorState,
    state: LibraryDoctorController.Sheet,
) {
    val colors = DesktopColors.current()
    val result = state.result
    Column(
        modifier = Modifier.padding(Dimens.panePadding),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Library Doctor fix finished", color = colors.textPrimary, style = AppTypography.title)
        // With no result, only the title is shown above the list; the list and the Done button
        // still appear.
        if (result != null) {
            Text(
                LibraryDoctorSummaries.summarizeFix(result),
                color = colors.textSecondary,
                style = AppTypography.caption,
            )
            // Only the first matching branch shows, so the lyrics, move and sidecar-lyrics cases
            // come before the general tag-write case in `else`.
            when {
                state.isLyricsFix -> Text(
                    "Library Doctor asks your server for the new lyrics and shows the answer in the Flagged list. Write History can undo this write.",
                    color = colors.textSecondary,
                    style = AppTypography.caption,
                )
                // The text goes through `platformWording`, and any failed file switches the note
                // to the warning colour.
                state.isMoveFix -> Text(
                    platformWording(
                        if (result.failed > 0) {
                            "Some files were not moved; they are still in their folders. Every move that was made is in the safety journal, and Write History can move the files back."
                        } else {
                            "Library Doctor asks your server again once it has scanned, and shows the answer with the album. Write History can move the files back."
                        }
                    ),
                    color = if (result.failed > 0) colors.warning else colors.textSecondary,
                    style = AppTypography.caption,
                )
                state.isSidecarLyricsFix -> Text(
                    "Library Doctor asks your server for these lyrics again and shows the answer at the top of Library Doctor. Write History can remove the files again.",
                    color = colors.textSecondary,
                    style = AppTypography.caption,
                )
                else -> Text(
                    if (result.failed > 0) {
                        "Some files were not written, so the album can still show as split. Every change that was made is in the safety journal."
                    } else {
                        "Library Doctor asks your server again once it has scanned the files, and shows the answer with the album."
                    },
                    color = if (result.failed > 0) colors.warning else colors.textSecondary,
                    style = AppTypography.caption,
                )
            }
        }
    }
    PaneDivider()
    // `weight(1f)` gives the list all height left between the header and the button row. It needs
    // the `ColumnScope` receiver this function extends.
    LazyColumn(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        contentPadding = PaddingValues(Dimens.panePadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
    ) {
        resultItems(state, colors)
    }
    PaneDivider()
    Row(
        modifier = Modifier.fillMaxWidth().padding(Dimens.panePadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tags are on disk; only the server rescan failed to start.
        if (result?.rescanStarted == false) {
            // This is reached only when a result exists and reports `rescanStarted` as false. A
            // null result makes the check false, so no warning shows. `weight(1f)` lets the
            // warning take the free width and keeps Done at the right edge.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // No content description is given because the text beside the icon carries the
                // message.
                Icon(
                    Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.warning,
                )
                Text(
                    "The server rescan could not be started; tags are written, start a scan from Navidrome when convenient.",
                    color = colors.warning,
                    style = AppTypography.caption,
                )
            }
        } else {
            // This keeps Done right-aligned when there is no warning to fill the row.
            Spacer(Modifier.weight(1f))
        }
        SheetButton("Done", ButtonStyle.PRIMARY, screen.controller::dismiss)
    }
}
