package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.librarydoctor.LibraryDoctorPaths
import app.renlevo.desktop.librarydoctor.TagWriteJournal
import app.renlevo.desktop.librarydoctor.TagWriteJournalFile
import app.renlevo.desktop.librarydoctor.TagWriteRestoreResult
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import app.renlevo.desktop.librarydoctor.LibraryDoctorController.Phase
import app.renlevo.desktop.librarydoctor.LibraryDoctorController.Sheet
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.CoverDescriber
import app.renlevo.android.model.librarydoctor.TextSanitizer
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.MacWordingFilter
import app.renlevo.desktop.onPress

/**
 * Draws one review card for a controller row. The checkbox reports a change through onToggle only
 * for fixable rows that are not trash rows.
 */
@Composable
internal fun ReviewRow(
        row: LibraryDoctorController.Row,
        previews: LibraryDoctorController.CoverPreviews,
        key: String?,
        onToggle: (Boolean) -> Unit,
) {
    val c = DesktopThemeColors.current
    Column(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(c.elevated)
                .border(1.dp, c.focused, RoundedCornerShape(10.dp))
                .padding(Dimens.padding),
            verticalArrangement = Arrangement.spacedBy(Dimens.gap),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.gap)) {
            // Branch order matters: a row with trash set never shows a checkbox, even when it is
            // also fixable, so it cannot be toggled from this row.
            when {
                row.trash != null -> {
                    Icon(Icons.Filled.Delete, null, modifier = Modifier.size(14.dp), tint = c.textPrimary)
                    Text(row.label, color = c.textPrimary, style = AppTypography.body, modifier = Modifier.weight(1f))
                    // The warning is added only for trash rows with history; rows without it show
                    // just the label.
                    if (row.trash.hasHistory) Text("Has plays, a rating or a star", color = c.statusWarn, style = AppTypography.caption)
                }
                row.hasChanges -> {
                    Checkbox(
                            checked = row.include,
                            onCheckedChange = onToggle,
                            modifier = Modifier.size(20.dp),
                            colors = CheckboxDefaults.colors(
                                    checkedColor = c.accentSolid,
                                    uncheckedColor = c.textSecondary,
                                    checkmarkColor = c.onAccent,
                            ),
                    )
                    Text(row.label, color = c.textPrimary, style = AppTypography.body, modifier = Modifier.weight(1f))
                }
                else -> {
                    Text(row.label, color = c.textSecondary, style = AppTypography.body, modifier = Modifier.weight(1f))
                }
            }
            // The field count appears only when there are changes, in every branch above.
            if (row.changes.isNotEmpty()) Text("Fields: ${row.changes.size}", color = c.textTertiary, style = AppTypography.caption)
        }
                // The path goes through TextSanitizer before display. Middle ellipsis keeps both
                // the start and the file name visible on the single line.
                row.relativePath?.let { Text(TextSanitizer.sanitize(it), color = c.textTertiary, style = AppTypography.path, overflow = TextOverflow.MiddleEllipsis, maxLines = 1) }

        when {
            // Only one detail block is shown per row, checked in this order: an error hides the
            // trash, cover-file, lyrics and field details.
            row.error != null -> {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Icon(Icons.Filled.Warning, null, modifier = Modifier.size(14.dp), tint = c.destructive)
                    Text(row.error, color = c.destructive, style = AppTypography.caption)
                }
            }
            row.trash != null -> {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Icon(Icons.Filled.ArrowForward, null, modifier = Modifier.size(14.dp), tint = c.textPrimary)
                    // The whole sentence, including row.trash.facts, goes through
                    // MacWordingFilter, not only the fixed prefix.
                    Text(MacWordingFilter.sanitize("Moves to the Trash: " + row.trash.facts), color = c.textPrimary, style = AppTypography.caption)
                }
            }
            row.coverFile != null -> {
                Row(horizontalArrangement = Arrangement.spacedBy(Dimens.padding), verticalAlignment = Alignment.Top) {
                                        CoverThumbnail(row.coverFile.data, 96.dp)
                    Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        Icon(Icons.Filled.Image, null, modifier = Modifier.size(14.dp), tint = c.textPrimary)
                                                Text("Creates this image in the album folder. An image file that is already there is never replaced.", color = c.textPrimary, style = AppTypography.caption)
                    }
                }
            }
            row.lyrics != null -> {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Icon(Icons.Filled.FormatQuote, null, modifier = Modifier.size(14.dp), tint = c.textPrimary)
                                        Text(if (row.lyrics.synced) "Synced lyrics, lines: ${row.lyrics.lineCount}" else "Plain lyrics, lines: ${row.lyrics.lineCount}. lrclib.net has no synced lyrics for this song.", color = c.textPrimary, style = AppTypography.caption)
                }
                                // Only the first three lines of the summary are shown; the full
                                // text is not rendered here.
                                Text(LibraryDoctorSummaries.searchResults(row.lyrics.text), color = c.textSecondary, style = AppTypography.caption, maxLines = 3)
            }
            else -> {
                                // With no field changes but a cover, the "nothing to write" note
                                // is skipped and only the cover block below is shown.
                                if (row.changes.isEmpty() && row.cover == null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(14.dp), tint = c.textSecondary)
                        Text("Already matches the file: nothing to write.", color = c.textSecondary, style = AppTypography.caption)
                    }
                } else if (row.changes.isNotEmpty()) {
                    CompareTable(row.changes)
                }
                row.cover?.let { cover ->
                    // Current cover, then the one that would be embedded
                    val now = previews.now[row.id]
                    // The new cover preview is looked up by key, not by row id; with a null key
                    // there is no preview and the box is drawn from null.
                    val neu = key?.let { previews.new[it] }
                    Row(horizontalArrangement = Arrangement.spacedBy(Dimens.padding), verticalAlignment = Alignment.CenterVertically) {
                        PictureBox(now, 48.dp)
                        Icon(Icons.Filled.ArrowForward, null, modifier = Modifier.size(14.dp), tint = c.textTertiary)
                        PictureBox(neu, 48.dp)
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                                                // Downloaded image data wins over
                                                                // fromEmbeddedPicture when both are set, so the
                                                                // label names the download source.
                                                                val what = when {
                                                                    cover.imageData != null -> "Cover: embeds the picture found on coverartarchive.org"
                                                                    cover.fromEmbeddedPicture -> "Cover: embeds the picture from ${cover.label}"
                                                                    else -> "Cover: embeds the image ${cover.label}"
                                                                }
                                Icon(Icons.Filled.Image, null, modifier = Modifier.size(14.dp), tint = c.textPrimary)
                                Text(what, color = c.textPrimary, style = AppTypography.caption, maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
                            }
                            // The "Now" caption needs a current preview for this row id; without
                            // one only the action line is shown.
                            now?.let { Text("Now: ${CoverDescriber.describe(it.state)}", color = c.textTertiary, style = AppTypography.path, maxLines = 1) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CompareTable(changes: List<LibraryDoctorController.Change>) {
    val colors = DesktopThemeColors.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Dimens.gapSmall),
            verticalAlignment = Alignment.Top,
        ) {
            // The 150dp label width must match the field column in the rows below.
            Text(
                "Field",
                style = AppTypography.label.copy(fontWeight = FontWeight.SemiBold),
                color = colors.textTertiary,
                modifier = Modifier.width(150.dp),
            )
            Text(
                "In the file now",
                style = AppTypography.label.copy(fontWeight = FontWeight.SemiBold),
                color = colors.textTertiary,
                modifier = Modifier.weight(1f),
            )
            // This 14dp gap stands in for the 14dp arrow icon in each row, so the header's two
            // value columns line up with the row columns. Keep the two sizes equal.
            Spacer(Modifier.width(14.dp))
            Text(
                "Will become",
                style = AppTypography.label.copy(fontWeight = FontWeight.SemiBold),
                color = colors.textTertiary,
                modifier = Modifier.weight(1f),
            )
        }

        changes.forEach { change ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.gapSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    change.field.displayLabel,
                    style = AppTypography.body,
                    color = colors.textSecondary,
                    modifier = Modifier.width(150.dp),
                )
                // A null current value shows as "(empty)". Values are sanitized before display and
                // clipped to one line, so long tags cannot make rows taller.
                Text(
                    text = change.currentFileValue?.let { TextSanitizer.sanitize(it) } ?: "(empty)",
                    style = AppTypography.body.copy(textDecoration = TextDecoration.LineThrough),
                    color = colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    Icons.Filled.ArrowForward,
                    null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.textTertiary,
                )
                // A removal shows "(removed)" in the secondary color and never shows newValue.
                Text(
                    text = if (change.isRemoval) "(removed)" else TextSanitizer.sanitize(change.newValue),
                    style = AppTypography.body.copy(fontWeight = FontWeight.Medium),
                    color = if (change.isRemoval) colors.textSecondary else colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

internal object RestoreScreen {
    @Composable
    internal fun ConfirmPromptOverlay(title: String, message: String, confirmLabel: String, onCancel: () -> Unit, onConfirm: () -> Unit) {
        val colors = DesktopThemeColors.current()
        // A press anywhere on the dimmed backdrop cancels, the same as the Cancel button.
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).onPress(onCancel),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.width(380.dp)
                    .clip(RoundedCornerShape(AppShapes.medium))
                    .background(colors.chrome)
                    .border(1.dp, colors.focused, RoundedCornerShape(AppShapes.medium))
                    // Consumes presses on the card so they do not reach the backdrop's cancel handler.
                    .onPress(::noOpUnit)
                    .padding(Dimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = title, color = colors.textPrimary, style = AppTypography.titleStyle())
                Text(text = message, color = colors.textSecondary, style = AppTypography.bodyStyle())
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                    verticalAlignment = Alignment.Top
                ) {
                    // The weighted spacer takes the free width, so both buttons sit at the right
                    // edge with confirm last.
                    Spacer(Modifier.weight(1f))
                    RenleVoButton("Cancel", ButtonVariant.SECONDARY, onCancel)
                    RenleVoButton(confirmLabel, ButtonVariant.PRIMARY, onConfirm)
                }
            }
        }
    }

    private fun noOpUnit() {}

    private fun noOpAction() {}

    @Composable
    internal fun ReviewSheetContent(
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
                    reviewState.isDuplicateTrash -> MacWordingFilter.sanitize("Moving files to the Trash")
                    reviewState.isLyricsBatch -> "Writing lyrics files"
                    else -> "Writing tags"
                },
                message = when {
                    // Only the Trash wording passes through MacWordingFilter.sanitize; the tag and
                    // lyrics strings are shown as written.
                    reviewState.isDuplicateTrash -> MacWordingFilter.sanitize(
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

    // The review, the progress and the outcome panes that ReviewSheetContent dispatches to, written from its calls:
    // each file's card ([ReviewRow]: its tags now and after, the cover it gets, a tick to leave it out), then Write.
    @Composable
    private fun renderReviewPane(scope: ColumnScope, doctor: LibraryDoctorState, sheet: Sheet) {
        val colors = DesktopThemeColors.current
        val previews by doctor.writeGate.previews.collectAsState()
        // Builds the previews again whenever the set of rows changes.
        LaunchedEffect(sheet.rows.map { it.id }) { doctor.writeGate.buildCoverPreviews() }
        Column(with(scope) { Modifier.weight(1f, fill = false) }.verticalScroll(rememberScrollState()).padding(Dimens.pagePadding), verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
            Text("Review before writing", color = colors.textPrimary, style = AppTypography.sectionHeading)
            for (note in sheet.notes) Text(note, color = colors.textSecondary, style = AppTypography.caption)
            for (row in sheet.rows) ReviewRow(row, previews, row.cover?.previewKey) { doctor.writeGate.setRowIncluded(row.id, it) }
            for (left in sheet.leftOut) Text("Not in this fix: ${left.title}: ${left.reason}", color = colors.textSecondary, style = AppTypography.caption)
        }
        Row(Modifier.padding(Dimens.pagePadding), horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
            RenleVoButton("Write ${sheet.changeCount} Changes", ButtonVariant.PRIMARY, { doctor.createSource()?.let(doctor::applyAction) }, enabled = sheet.countFixable > 0)
            RenleVoButton("Cancel", ButtonVariant.SECONDARY, { doctor.writeGate.reset() })
        }
    }

    @Composable
    private fun progressPane(title: String, message: String, done: Int, total: Int) {
        val colors = DesktopThemeColors.current
        Column(Modifier.padding(Dimens.pagePadding), verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
            Text(title, color = colors.textPrimary, style = AppTypography.sectionHeading)
            Text(message, color = colors.textSecondary, style = AppTypography.body)
            Text("$done of $total", color = colors.textSecondary, style = AppTypography.body)
        }
    }

    // What each row's write came to, then Done.
    @Composable
    private fun resultsPane(scope: ColumnScope, doctor: LibraryDoctorState, sheet: Sheet) {
        val colors = DesktopThemeColors.current
        Column(with(scope) { Modifier.weight(1f, fill = false) }.verticalScroll(rememberScrollState()).padding(Dimens.pagePadding), verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
            Text("Written", color = colors.textPrimary, style = AppTypography.sectionHeading)
            for (row in sheet.rows.filter { it.written || it.writeError != null }) {
                Text(row.relativePath ?: row.label, color = colors.textPrimary, style = AppTypography.body)
                Text(row.writeError ?: "Written", color = if (row.writeError != null) colors.destructive else colors.accentSolid, style = AppTypography.caption)
            }
            sheet.batchError?.let { Text(it, color = colors.destructive, style = AppTypography.body) }
        }
        Row(Modifier.padding(Dimens.pagePadding), horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall), verticalAlignment = Alignment.CenterVertically) {
            sheet.summary?.let { Text(LibraryDoctorSummaries.writeScan(it), color = colors.textSecondary, style = AppTypography.body) }
            RenleVoButton("Done", ButtonVariant.PRIMARY, { doctor.writeGate.reset() })
        }
    }

    internal fun readEntries(state: MutableState<List<TagWriteJournalFile>>): List<TagWriteJournalFile> {
        return state.value
    }

    internal fun writeEntries(
        state: MutableState<List<TagWriteJournalFile>>,
        entries: List<TagWriteJournalFile>,
    ) {
        state.value = entries
    }

    internal fun readFlag(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    internal fun readSelection(state: MutableState<Set<String>>): Set<String> {
        return state.value
    }

    internal fun writeSelection(state: MutableState<Set<String>>, value: Set<String>) {
        state.value = value
    }

    internal fun readSelectedEntry(state: MutableState<TagWriteJournalFile?>): TagWriteJournalFile? {
        return state.value
    }

    internal fun writeSelectedEntry(state: MutableState<TagWriteJournalFile?>, value: TagWriteJournalFile?) {
        state.value = value
    }

    internal fun readQuery(state: MutableState<String?>): String? {
        return state.value
    }

    internal fun writeQuery(state: MutableState<String>, value: String) {
        state.value = value
    }

    internal fun readGroups(state: MutableState<Map<String, List<TagWriteRestoreResult>>>): Map<String, List<TagWriteRestoreResult>> {
        return state.value
    }

    internal fun writeGroups(
        state: MutableState<Map<String, List<TagWriteRestoreResult>>>,
        value: Map<String, List<TagWriteRestoreResult>>,
    ) {
        state.value = value
    }

    internal fun readFilter(state: MutableState<String?>): String? {
        return state.value
    }

    internal fun writeFilter(state: MutableState<String>, value: String) {
        state.value = value
    }

    internal fun readLabel(state: State<String>): String {
        return state.value
    }

    // Reads the journal directory on the IO dispatcher; a missing directory yields no entries.
    internal suspend fun loadEntries(
        entries: MutableState<List<TagWriteJournalFile>>,
        loading: MutableState<Boolean>,
    ) {
        writeEntries(
            entries,
            withContext(Dispatchers.IO) {
                // The directory check and the read both happen inside the IO context, so the UI
                // thread never touches the file system here.
                val dir = LibraryDoctorPaths.journalPath
                if (Files.isDirectory(dir)) TagWriteJournal.listJournals(dir) else emptyList()
            },
        )
        // The flag is set only after the entries have been written, so anything reading it sees
        // the loaded list.
        writeFlag(loading, true)
    }

    @Composable
    internal fun NothingWrittenLabel(colors: DesktopColors, scope: LazyItemScope) {
        Text("Nothing has been written yet.", color = colors.textSecondary, style = AppTypography.emptyStyle())
    }
}
