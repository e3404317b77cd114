package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.RunGrouper
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.LibraryDoctorStrings
import app.renlevo.desktop.librarydoctor.MacWordingFilter

/**
 * The review pane of a Library Doctor sheet: what the fix will do, the rows it changes and the
 * actions to cancel or write it.
 */
@Composable
private fun ColumnScope.ReviewPane(state: LibraryDoctorState, sheet: LibraryDoctorController.Sheet) {
    val colors = DesktopThemeColors.current()
    val scope = rememberCoroutineScope()
    // Collected as state so the pane recomposes as cover previews finish building.
    val previews = state.getController().getPreviews().collectAsState()

    // Builds the previews again whenever the set of rows changes.
    LaunchedEffect(sheet.getRows().map { it.id }) { state.getController().buildCoverPreviews() }

    // Groups the rows into runs by their cover preview key, keyed by each run's start.
    val runsByStart = remember(sheet.getRows()) {
        // associateBy keeps only the last run for any repeated start value. Because the result is
        // remembered against the row list, runs are regrouped only when that list changes.
        RunGrouper.groupRuns(sheet.getRows().map { it.cover?.previewKey }).associateBy { it.start }
    }

    Column(
        Modifier.padding(Dimens.standard() /* Standard padding */),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Review before writing",
            style = AppTypography.title(),
            color = colors.getTextPrimary(),
        )
        // The lyrics check comes before the cover check, so a sheet that is both a lyrics batch
        // and has cover files shows the lyrics wording here. The summary below checks cover files
        // first instead.
        if (sheet.isLyricsBatch()) {
            Text(
                if (sheet.isLyricsFlagFix())
                    "The lyrics lrclib.net has for this flagged song, written to the .lrc file next to its audio file. The audio file is not changed. Nothing is written until you confirm."
                else
                    "Each song below gets a new .lrc file next to its audio file, with the lyrics from lrclib.net. No file is changed, renamed or moved, and an .lrc file that is already there is never replaced. Nothing is written until you confirm.",
                style = AppTypography.body(), color = colors.getTextSecondary(),
            )
            sheet.getNotes().forEach { note ->
                Text(note, style = AppTypography.body(), color = colors.getTextSecondary())
            }
        } else if (sheet.hasCoverFiles()) {
            // The Trash wording goes through MacWordingFilter here, in the summary and in the
            // button label, so all three are filtered the same way.
            Text(
                MacWordingFilter.sanitize("Each file below belongs to a copy you chose not to keep. It is moved to the macOS Trash, never deleted, and Write History can move it back. Only these files move. Nothing is moved until you confirm."),
                style = AppTypography.body(),
                color = colors.getTextSecondary(),
            )
            // No "Kept" line is shown when there is no kept label.
            sheet.getDuplicateKeptLabel()?.let { keeping ->
                Text(
                    "Kept: $keeping",
                    style = AppTypography.body().copy(fontWeight = FontWeight.SemiBold),
                    color = colors.getTextPrimary(),
                )
            }
            val staying = sheet.getDuplicateStaying()
            // The staying list and its heading are left out entirely when nothing stays.
            if (staying.isNotEmpty()) {
                Text(
                    "These stay in their folders and are not moved: ${staying.size}",
                    style = AppTypography.body().copy(fontWeight = FontWeight.SemiBold),
                    color = colors.getTextSecondary(),
                )
                // Selectable so the user can copy the paths of the files that stay.
                SelectionContainer {
                    ReviewChangeList(staying, colors)
                }
            }
        } else if (sheet.hasPendingTrackWrites()) {
            Text(
                "The cover found on coverartarchive.org is embedded in each file below, and the album folder gets it as a new image file. No file is renamed or moved, and an image file that is already there is never replaced. Nothing is written until you confirm.",
                style = AppTypography.body(),
                color = colors.getTextSecondary(),
            )
        } else {
            Text(
                "Each file the fix changes, with its tags now and after. Only tags change: no file is renamed or moved. Nothing is written until you confirm.",
                style = AppTypography.body(),
                color = colors.getTextSecondary(),
            )
        }
    }
    // The batch error, if any: icon plus the message.
    sheet.getBatchError()?.let { error ->
        Row(
            Modifier.padding(horizontal = Dimens.standard(), vertical = 4.dp /* Control padding */),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // No content description: the text next to the icon carries the message.
            Icon(Icons.Filled.Cancel, null, Modifier.size(16.dp), tint = colors.getDestructive())
            Text(error, style = AppTypography.body(), color = colors.getDestructive())
        }
    }
    divider()
    // The rows under review.
    LazyColumn(
        Modifier
            .weight(1f)
            .fillMaxWidth()
            .testTag("libraryDoctorReviewRows"),
        contentPadding = PaddingValues(Dimens.standard() /* Standard padding */),
        verticalArrangement = Arrangement.spacedBy(Dimens.large() /* Section spacing */),
    ) {
        // The list has weight 1f, so it takes whatever height is left and the header and action
        // row stay in view.
        buildReviewItems(sheet, colors, runsByStart, state, previews)
    }
    divider()
    if (sheet.leavesAlbumSplit()) {
        // Warns that a file left out keeps the album split.
        Row(
            Modifier.padding(start = Dimens.standard(), top = Dimens.small(), end = Dimens.standard()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(Icons.Filled.Warning, null, Modifier.size(14.dp), tint = colors.getStatusWarn())
            Text("A file left out keeps this album split on your server.", style = AppTypography.body(), color = colors.getStatusWarn())
        }
    }

    // Read once per composition so the disabled button and the explanation under it always agree.
    val locked = state.getController().isLocked()
    Row(
        Modifier.fillMaxWidth().padding(Dimens.standard()),
        horizontalArrangement = Arrangement.spacedBy(Dimens.small() /* Tight spacing */),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val changeSummary = when {
            sheet.hasCoverFiles() ->
                MacWordingFilter.sanitize("Files to move to the Trash: ${sheet.countFixable()}.")
            // This must stay above the isLyricsBatch case. Inside the lyrics branch above,
            // isLyricsFlagFix is only asked once isLyricsBatch holds, so a flag fix is read as a
            // kind of lyrics batch, and swapping the two would hide the flagged label.
            sheet.isLyricsFlagFix() -> LibraryDoctorStrings.flaggedLabel(sheet.countFixable())
            sheet.isLyricsBatch() -> "Lyrics files to create: ${sheet.countFixable()}."
            else -> "Fields to overwrite: ${sheet.countPendingChanges()}. Songs: ${sheet.countFixable()}."
        }
        // The summary takes the free width, which pushes the buttons to the trailing edge.
        Text(changeSummary, style = AppTypography.body(), color = colors.getTextSecondary(), modifier = Modifier.weight(1f))
        // Cancel is offered whether or not writing is locked.
        RenleVoButton("Cancel", ButtonVariant.SECONDARY, state.getController()::dismiss)
        if (locked) {
            // The click handler does nothing and the button is never enabled while locked.
            RenleVoButton(
                "Unlock and Write", ButtonVariant.PRIMARY, {},
                enabled = false,
                // No purchase is possible in this build yet, so the button is announced as disabled.
                modifier = Modifier.testTag("libraryDoctorUnlockAndWrite").semantics(mergeDescendants = true) {
                    disabled()
                },
            )
        } else {
            // With nothing fixable (countFixable() is 0) the write button stays shown but
            // disabled, and the label still shows the count.
            RenleVoButton(
                when {
                    // There is no flag-fix case here, so a lyrics flag fix gets the "Write Lyrics
                    // Files" label.
                    sheet.hasCoverFiles() -> MacWordingFilter.sanitize("Move to Trash (${sheet.countFixable()})")
                    sheet.isLyricsBatch() -> "Write Lyrics Files (${sheet.countFixable()})"
                    else -> "Write Tags (${sheet.countFixable()})"
                },
                ButtonVariant.PRIMARY,
                { state.launchEntryAction(scope) },
                enabled = sheet.countFixable() > 0,
                modifier = Modifier.testTag("libraryDoctorWrite"),
            )
        }
    }
    // Explains why writing is locked, under the disabled write button.
    if (locked) {
        Column(
            Modifier.padding(start = Dimens.standard(), end = Dimens.standard(), bottom = Dimens.large()),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "Writing a Library Doctor fix is a one-time purchase. The check and the report stay free.",
                style = AppTypography.body(),
                color = colors.getTextTertiary(),
            )
            Text("This build has no way to buy it yet.", style = AppTypography.body(), color = colors.getTextTertiary())
        }
    }
}
