/*
 * Renders the Library Doctor sheet of the desktop app in three stages: a review pane that lists
 * what a fix will change, a progress pane while it writes, and a results pane once it has run.
 * ReviewSheetContent reads the sheet's phase from a State and picks the pane for it. The review
 * pane collects cover previews from the write gate and groups the rows into runs by cover key. It
 * passes these to a lazy list of rows, and its write button hands the action from createSource to
 * applyAction on a coroutine. The object also holds small read and write helpers for Compose state
 * and a loader that fills a state list with the tag-write journals found on disk.
 */
package app.renlevo.desktop.scenes

import kotlin.math.max
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import app.renlevo.android.model.librarydoctor.RunGrouper
import app.renlevo.desktop.librarydoctor.LyricsFixTexts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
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
 * Draws one row of the review list as a bordered card: a header line, an optional path, then one
 * detail block. key selects the new picture in previews.new, while the current picture is looked
 * up by row id in previews.now.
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
            when {
                // The header takes the first match: a trash row gets a delete icon, a row with
                // changes gets a checkbox, and any other row gets dimmed text. Because trash is
                // checked first, a trash row never shows a checkbox even if it also has changes.
                row.trash != null -> {
                    Icon(Icons.Filled.Delete, null, modifier = Modifier.size(14.dp), tint = c.textPrimary)
                    Text(row.label, color = c.textPrimary, style = AppTypography.body, modifier = Modifier.weight(1f))
                    // The warning appears beside the label only when hasHistory is true; other
                    // trash rows show the label alone.
                    if (row.trash.hasHistory) Text("Has plays, a rating or a star", color = c.statusWarn, style = AppTypography.caption)
                }
                row.hasChanges -> {
                    // The checkbox shows row.include and passes the new checked value to onToggle.
                    // This composable never changes include itself, so the box only moves once the
                    // caller updates the row.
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
                    // Rows with no trash move and no changes are drawn in secondary color with no
                    // control, so they cannot be toggled.
                    Text(row.label, color = c.textSecondary, style = AppTypography.body, modifier = Modifier.weight(1f))
                }
            }
            // The field count appears in every header form whenever changes is non-empty; with
            // three changed fields it reads "Fields: 3".
            if (row.changes.isNotEmpty()) Text("Fields: ${row.changes.size}", color = c.textTertiary, style = AppTypography.caption)
        }
                // The path is sanitized before display and cut in the middle when it is too long,
                // so both its start and its end stay visible.
                row.relativePath?.let { Text(TextSanitizer.sanitize(it), color = c.textTertiary, style = AppTypography.path, overflow = TextOverflow.MiddleEllipsis, maxLines = 1) }

        when {
            // Only the first matching block is drawn, in this order: error, trash, cover file,
            // lyrics, then the tag and cover view. A row with both an error and a trash move
            // therefore shows only the error here, though its header still has the delete icon.
            row.error != null -> {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Icon(Icons.Filled.Warning, null, modifier = Modifier.size(14.dp), tint = c.destructive)
                    Text(row.error, color = c.destructive, style = AppTypography.caption)
                }
            }
            row.trash != null -> {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Icon(Icons.Filled.ArrowForward, null, modifier = Modifier.size(14.dp), tint = c.textPrimary)
                    // The facts text is appended to a fixed prefix, and the whole string passes
                    // through MacWordingFilter.sanitize, like every other Trash wording on this
                    // screen.
                    Text(MacWordingFilter.sanitize("Moves to the Trash: " + row.trash.facts), color = c.textPrimary, style = AppTypography.caption)
                }
            }
            row.coverFile != null -> {
                Row(horizontalArrangement = Arrangement.spacedBy(Dimens.padding), verticalAlignment = Alignment.Top) {
                                        // Passes the cover file's data to CoverThumbnail at 96 dp,
                                        // beside a note on how the image file is written.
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
                                        // Synced lyrics show only the line count. Plain lyrics add
                                        // a note that no synced version exists, for example "Plain
                                        // lyrics, lines: 42." followed by that note.
                                        Text(if (row.lyrics.synced) "Synced lyrics, lines: ${row.lyrics.lineCount}" else "Plain lyrics, lines: ${row.lyrics.lineCount}. lrclib.net has no synced lyrics for this song.", color = c.textPrimary, style = AppTypography.caption)
                }
                                // The lyrics text is shaped by
                                // LibraryDoctorSummaries.searchResults and limited to three lines.
                                Text(LibraryDoctorSummaries.searchResults(row.lyrics.text), color = c.textSecondary, style = AppTypography.caption, maxLines = 3)
            }
            else -> {
                                // With no field changes and no cover, the row says nothing will be
                                // written. With changes, it shows the compare table. With a cover
                                // but no changes, neither case matches and the cover block below
                                // stands alone.
                                if (row.changes.isEmpty() && row.cover == null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(14.dp), tint = c.textSecondary)
                        Text("Already matches the file: nothing to write.", color = c.textSecondary, style = AppTypography.caption)
                    }
                } else if (row.changes.isNotEmpty()) {
                    CompareTable(row.changes)
                }
                // The cover block is drawn in addition to the message or table above, whenever the
                // row carries a cover.
                row.cover?.let { cover ->
                    // Current cover, then the one that would be embedded
                    val now = previews.now[row.id]
                    // A null key leaves the new side null, while the current side depends only on
                    // whether previews.now has this row's id.
                    val neu = key?.let { previews.new[it] }
                    Row(horizontalArrangement = Arrangement.spacedBy(Dimens.padding), verticalAlignment = Alignment.CenterVertically) {
                        PictureBox(now, 48.dp)
                        Icon(Icons.Filled.ArrowForward, null, modifier = Modifier.size(14.dp), tint = c.textTertiary)
                        PictureBox(neu, 48.dp)
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                                                // The wording takes the first match: downloaded
                                                                // image data, then an embedded picture taken from
                                                                // the item named by label, otherwise an image file
                                                                // named by label.
                                                                val what = when {
                                                                    cover.imageData != null -> "Cover: embeds the picture found on coverartarchive.org"
                                                                    cover.fromEmbeddedPicture -> "Cover: embeds the picture from ${cover.label}"
                                                                    else -> "Cover: embeds the image ${cover.label}"
                                                                }
                                Icon(Icons.Filled.Image, null, modifier = Modifier.size(14.dp), tint = c.textPrimary)
                                Text(what, color = c.textPrimary, style = AppTypography.caption, maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
                            }
                            // The "Now" line appears only when a current preview exists, and it
                            // describes that preview's state through CoverDescriber.
                            now?.let { Text("Now: ${CoverDescriber.describe(it.state)}", color = c.textTertiary, style = AppTypography.path, maxLines = 1) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out a three-column table of field, current value and new value. The header and every row
 * use the same widths, a fixed 150 dp first column and two equal weighted columns, so the columns
 * line up.
 */
@Composable
private fun CompareTable(changes: List<LibraryDoctorController.Change>) {
    val colors = DesktopThemeColors.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Dimens.gapSmall),
            verticalAlignment = Alignment.Top,
        ) {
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
            // This 14 dp spacer sits in the header where each row has its 14 dp arrow icon,
            // keeping the two value columns aligned with their headings.
            Spacer(Modifier.width(14.dp))
            Text(
                "Will become",
                style = AppTypography.label.copy(fontWeight = FontWeight.SemiBold),
                color = colors.textTertiary,
                modifier = Modifier.weight(1f),
            )
        }

        // Adds one row per change, in list order; an empty list leaves only the header.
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
                // A null current value shows as "(empty)". A present one is sanitized, struck
                // through and cut to one line.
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
                // A removal shows "(removed)" in secondary color instead of newValue. Any other
                // change shows the sanitized new value in primary color.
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

/**
 * Groups the composables and helpers of the Library Doctor sheet and the journal list state; the
 * object holds no state of its own.
 */
internal object RestoreScreen {
    /**
     * Shows a modal confirmation over a dimmed backdrop. A press on the backdrop and the Cancel
     * button both call onCancel; only the confirm button calls onConfirm.
     */
    @Composable
    internal fun ConfirmPromptOverlay(title: String, message: String, confirmLabel: String, onCancel: () -> Unit, onConfirm: () -> Unit) {
        val colors = DesktopThemeColors.current()
        // The backdrop covers the whole area in 40 percent black and centers the card.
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
                    // The weighted spacer pushes both buttons to the end of the row, with Cancel
                    // placed before the confirm button.
                    Spacer(Modifier.weight(1f))
                    RenleVoButton("Cancel", ButtonVariant.SECONDARY, onCancel)
                    RenleVoButton(confirmLabel, ButtonVariant.PRIMARY, onConfirm)
                }
            }
        }
    }

    /**
     * Empty press handler, passed by reference so presses on the card are consumed and do nothing.
     */
    private fun noOpUnit() {}

    private fun noOpAction() {}

    /**
     * Chooses the pane for the sheet's current phase. Idle draws nothing, and Writing shows
     * progress using done and total from the phase. Review and Finished run inside the given
     * ColumnScope because both panes use weight to fill the remaining height.
     */
    @Composable
    internal fun ReviewSheetContent(
        libraryState: LibraryDoctorState,
        reviewStateHolder: State<Sheet>,
        scope: ColumnScope
    ) {
        // Reads the state by delegation, so this composable recomposes whenever the sheet changes.
        val reviewState by reviewStateHolder
        when (val phase = reviewState.phase) {
            Phase.Idle -> Unit
            Phase.Review -> with(scope) { ReviewPane(libraryState, reviewState) }
            is Phase.Writing -> ProgressPane(
                title = when {
                    // The title and the subtitle both check duplicate trash first, so a trash
                    // sheet always gets the Trash wording whatever other flags it has.
                    reviewState.isDuplicateTrash -> MacWordingFilter.sanitize("Moving files to the Trash")
                    reviewState.isLyricsBatch -> "Writing lyrics files"
                    else -> "Writing tags"
                },
                subtitle = when {
                    reviewState.isDuplicateTrash -> MacWordingFilter.sanitize(
                        "Moving the files of the copies you did not keep to the macOS Trash. Nothing is deleted."
                    )
                    // The flag fix is checked before the lyrics batch, so a sheet with both flags
                    // gets the single-song subtitle. The title has no flag-fix case of its own.
                    reviewState.isLyricsFlagFix -> "Writing the .lrc file next to the song. The audio file is not changed."
                    reviewState.isLyricsBatch -> "Creating .lrc files next to your songs. The audio files are not changed."
                    else -> "Updating your music files. Only tag fields are changed, never the audio."
                },
                done = phase.done,
                total = phase.total
            )
            Phase.Finished -> with(scope) { ResultsPane(libraryState, reviewState) }
        }
    }

    /**
     * The review pane of a Library Doctor sheet: what the fix will do, the rows it changes and the
     * actions to cancel or write it.
     */
    @Composable
    private fun ColumnScope.ReviewPane(state: LibraryDoctorState, sheet: LibraryDoctorController.Sheet) {
        val colors = DesktopThemeColors.current()
        // Scope for the write action launched by the write button; it belongs to this pane's
        // composition.
        val scope = rememberCoroutineScope()
        // Collected as State, so the rows recompose when the write gate publishes new previews.
        val previews = state.writeGate.previews.collectAsState()
    
        // Builds the previews again whenever the set of rows changes.
        LaunchedEffect(sheet.rows.map { it.id }) { state.writeGate.buildCoverPreviews() }
    
        // Groups the rows into runs by their cover preview key, keyed by each run's start.
        val runsByStart = remember(sheet.rows) {
            // Maps each row to its cover previewKey, or to null when the row has no cover, before
            // grouping. The remember block recomputes the runs only when the rows list changes.
            RunGrouper.groupRuns(sheet.rows.map { it.cover?.previewKey }).associateBy { it.start }
        }
    
        Column(
            Modifier.padding(Dimens.padding /* Standard padding */),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Review before writing",
                style = AppTypography.title,
                color = colors.textPrimary,
            )
            // The intro text takes the first match: lyrics batch, duplicate trash, cover files,
            // then plain tag changes.
            if (sheet.isLyricsBatch) {
                // Within the lyrics branch, the flag-fix text covers one flagged song and the
                // other text covers a batch.
                Text(
                    if (sheet.isLyricsFlagFix)
                        "The lyrics lrclib.net has for this flagged song, written to the .lrc file next to its audio file. The audio file is not changed. Nothing is written until you confirm."
                    else
                        "Each song below gets a new .lrc file next to its audio file, with the lyrics from lrclib.net. No file is changed, renamed or moved, and an .lrc file that is already there is never replaced. Nothing is written until you confirm.",
                    style = AppTypography.body, color = colors.textSecondary,
                )
                // Each note from the sheet is shown as its own paragraph under the intro.
                sheet.notes.forEach { note ->
                    Text(note, style = AppTypography.body, color = colors.textSecondary)
                }
            } else if (sheet.isDuplicateTrash) {
                Text(
                    MacWordingFilter.sanitize("Each file below belongs to a copy you chose not to keep. It is moved to the macOS Trash, never deleted, and Write History can move it back. Only these files move. Nothing is moved until you confirm."),
                    style = AppTypography.body,
                    color = colors.textSecondary,
                )
                // The kept copy's label appears only when the sheet has one.
                sheet.duplicateKeptLabel?.let { keeping ->
                    Text(
                        "Kept: $keeping",
                        style = AppTypography.body.copy(fontWeight = FontWeight.SemiBold),
                        color = colors.textPrimary,
                    )
                }
                // Lists the copies that stay, capped at twelve names by ReviewChangeList. The
                // SelectionContainer lets the user select and copy the names.
                val staying = sheet.duplicateStaying
                if (staying.isNotEmpty()) {
                    Text(
                        "These stay in their folders and are not moved: ${staying.size}",
                        style = AppTypography.body.copy(fontWeight = FontWeight.SemiBold),
                        color = colors.textSecondary,
                    )
                    SelectionContainer {
                        ReviewChangeList(staying, colors)
                    }
                }
            } else if (sheet.hasCoverFiles) {
                Text(
                    "The cover found on coverartarchive.org is embedded in each file below, and the album folder gets it as a new image file. No file is renamed or moved, and an image file that is already there is never replaced. Nothing is written until you confirm.",
                    style = AppTypography.body,
                    color = colors.textSecondary,
                )
            } else {
                Text(
                    "Each file the fix changes, with its tags now and after. Only tags change: no file is renamed or moved. Nothing is written until you confirm.",
                    style = AppTypography.body,
                    color = colors.textSecondary,
                )
            }
        }
        // The batch error, if any: icon plus the message.
        sheet.batchError?.let { error ->
            Row(
                Modifier.padding(horizontal = Dimens.padding, vertical = 4.dp /* Control padding */),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This row is drawn only when batchError is non-null; it shows the message in
                // destructive color.
                Icon(Icons.Filled.Cancel, null, Modifier.size(16.dp), tint = colors.destructive)
                Text(error, style = AppTypography.body, color = colors.destructive)
            }
        }
        divider()
        // The rows under review.
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("libraryDoctorReviewRows"),
            contentPadding = PaddingValues(Dimens.padding /* Standard padding */),
            verticalArrangement = Arrangement.spacedBy(Dimens.spacingLarge /* Section spacing */),
        ) {
            // The lazy list takes the height left over by weight. buildReviewItems adds the rows
            // and, when present, the left-out section.
            buildReviewItems(sheet, colors, runsByStart, state, previews, this)
        }
        divider()
        if (sheet.hasExcludedAlbumChange) {
            // Warns that a file left out keeps the album split.
            Row(
                Modifier.padding(start = Dimens.padding, top = Dimens.spacingSmall, end = Dimens.padding),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(Icons.Filled.Warning, null, Modifier.size(14.dp), tint = colors.statusWarn)
                Text("A file left out keeps this album split on your server.", style = AppTypography.body, color = colors.statusWarn)
            }
        }
    
        // Read once per composition. When locked, a disabled button replaces the write button and
        // an explanation is added under the row.
        val locked = state.writeGate.isLocked
        Row(
            Modifier.fillMaxWidth().padding(Dimens.padding),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall /* Tight spacing */),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The summary follows the same order as the intro, checking the flag fix before the
            // lyrics batch. For example, a tag fix with 7 fields over 3 songs reads "Fields to
            // overwrite: 7. Songs: 3."
            val changeSummary = when {
                sheet.isDuplicateTrash ->
                    MacWordingFilter.sanitize("Files to move to the Trash: ${sheet.countFixable}.")
                sheet.isLyricsFlagFix -> LyricsFixTexts.flaggedLabel(sheet.countFixable)
                sheet.isLyricsBatch -> "Lyrics files to create: ${sheet.countFixable}."
                else -> "Fields to overwrite: ${sheet.changeCount}. Songs: ${sheet.countFixable}."
            }
            Text(changeSummary, style = AppTypography.body, color = colors.textSecondary, modifier = Modifier.weight(1f))
            // Cancel calls reset on the write gate, the same call the Done button makes on the
            // results pane.
            RenleVoButton("Cancel", ButtonVariant.SECONDARY, state.writeGate::reset)
            if (locked) {
                // The empty click handler and enabled = false keep this button inert. The
                // semantics block merges the button's children into one node and marks that node
                // disabled for accessibility.
                RenleVoButton(
                    "Unlock and Write", ButtonVariant.PRIMARY, {},
                    enabled = false,
                    // No purchase is possible in this build yet, so the button is announced as disabled.
                    modifier = Modifier.testTag("libraryDoctorUnlockAndWrite").semantics(mergeDescendants = true) {
                        disabled()
                    },
                )
            } else {
                // Enabled only when at least one row is fixable. With countFixable 0 the label
                // reads, for example, "Write Tags (0)" and cannot be pressed. A press goes through
                // launchEntryAction.
                RenleVoButton(
                    when {
                        // The label takes the first match: duplicate trash, then any lyrics batch,
                        // then tags.
                        sheet.isDuplicateTrash -> MacWordingFilter.sanitize("Move to Trash (${sheet.countFixable})")
                        sheet.isLyricsBatch -> "Write Lyrics Files (${sheet.countFixable})"
                        else -> "Write Tags (${sheet.countFixable})"
                    },
                    ButtonVariant.PRIMARY,
                    { launchEntryAction(state, scope) },
                    enabled = sheet.countFixable > 0,
                    modifier = Modifier.testTag("libraryDoctorWrite"),
                )
            }
        }
        // Explains why writing is locked, under the disabled write button.
        if (locked) {
            Column(
                Modifier.padding(start = Dimens.padding, end = Dimens.padding, bottom = Dimens.spacingLarge),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    "Writing a Library Doctor fix is a one-time purchase. The check and the report stay free.",
                    style = AppTypography.body,
                    color = colors.textTertiary,
                )
                Text("This build has no way to buy it yet.", style = AppTypography.body, color = colors.textTertiary)
            }
        }
    }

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
        // The summary may be null; then only the title is shown above the list.
        val result = state.summary
        Column(
            modifier = Modifier.padding(Dimens.panePadding),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Library Doctor fix finished", color = colors.textPrimary, style = AppTypography.title)
            if (result != null) {
                Text(
                    LibraryDoctorSummaries.writeScan(result),
                    color = colors.textSecondary,
                    style = AppTypography.caption,
                )
                // The follow-up note takes the first match: flag fix, duplicate trash, lyrics
                // batch, then plain tags. The trash and tag notes switch to warning text and color
                // when any file failed, for example with failed = 2.
                when {
                    state.isLyricsFlagFix -> Text(
                        "Library Doctor asks your server for the new lyrics and shows the answer in the Flagged list. Write History can undo this write.",
                        color = colors.textSecondary,
                        style = AppTypography.caption,
                    )
                    state.isDuplicateTrash -> Text(
                        MacWordingFilter.sanitize(
                            if (result.failed > 0) {
                                "Some files were not moved; they are still in their folders. Every move that was made is in the safety journal, and Write History can move the files back."
                            } else {
                                "Library Doctor asks your server again once it has scanned, and shows the answer with the album. Write History can move the files back."
                            }
                        ),
                        color = if (result.failed > 0) colors.warning else colors.textSecondary,
                        style = AppTypography.caption,
                    )
                    state.isLyricsBatch -> Text(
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
        divider()
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(Dimens.panePadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
        ) {
            // The result list has one item per sheet row, keyed by row id and drawn by
            // ItemRowContent.
            buildMatchList(state, colors, this)
        }
        divider()
        // With no summary, result?.scanTriggered is null, which does not equal false. The spacer
        // branch then runs and no scan warning appears. Only an explicit false shows the warning.
        Row(
            modifier = Modifier.fillMaxWidth().padding(Dimens.panePadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tags are on disk; only the server rescan failed to start.
            if (result?.scanTriggered == false) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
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
                // The spacer keeps the Done button at the end of the row when no warning takes the
                // space.
                Spacer(Modifier.weight(1f))
            }
            // Done resets the write gate, the same call Cancel makes on the review pane.
            RenleVoButton("Done", ButtonVariant.PRIMARY, screen.writeGate::reset)
        }
    }

    /**
     * Sanitizes a name for display; ReviewChangeList uses it for each line.
     */
    private fun toDisplayText(name: String): CharSequence {
        return TextSanitizer.sanitize(name)
    }

    /**
     * Shows up to twelve names, one per line, then a count of the rest. With 15 names it shows 12
     * lines and then "and 3 more"; with 12 or fewer, no trailer is added.
     */
    @Composable
    private fun ReviewChangeList(changes: List<String>, colors: DesktopColors) {
        val visible = changes.take(12)
        val text = buildString {
            append(visible.joinToString(separator = "\n") { name -> toDisplayText(name).toString() })
            if (changes.size > visible.size) {
                append("\nand ")
                append(changes.size - visible.size)
                append(" more")
            }
        }
        Text(text = text, color = colors.textTertiary, style = AppTypography.bodyStyle())
    }

    /**
     * Keys a review row by its id and ignores the index, so Compose keeps each item's state with
     * its row when the order changes. Lazy lists need these keys to be unique across all items.
     */
    private fun indexedItemKey(index: Int, row: LibraryDoctorController.Row): Any {
        return row.id
    }

    /**
     * Header for the left-out section with the number of entries the fix leaves out, for example
     * "Not in this fix: 4".
     */
    @Composable
    private fun NotInThisFixLabel(
        sheet: LibraryDoctorController.Sheet,
        colors: DesktopColors,
        scope: LazyItemScope,
    ) {
        val text = "Not in this fix: " + sheet.leftOut.size
        Text(
            text = text,
            color = colors.textSecondary,
            style = AppTypography.labelStyle(),
            modifier = Modifier.padding(top = Dimens.gapTop()),
        )
    }

    /**
     * The "left-" prefix keeps left-out keys apart from the row-id keys in the same lazy list.
     */
    private fun leftItemKey(left: LibraryDoctorController.LeftOut): Any {
        return "left-" + left.id
    }

    /**
     * Fills the review list. Each row becomes one item drawn by LazyLibraryItem, which gets the
     * full row list, the runs keyed by start index and the preview state. Only when leftOut is
     * non-empty does it add a header item and one item per left-out entry.
     */
    private fun buildReviewItems(
        sheet: LibraryDoctorController.Sheet,
        colors: DesktopColors,
        openApplied: Map<Int, RunGrouper.Run>,
        doctor: LibraryDoctorState,
        status: State<LibraryDoctorController.CoverPreviews>,
        scope: LazyListScope,
    ) {
        // count is the number of rows, and the key lambda turns each index back into its row to
        // read the id.
        scope.items(
            count = sheet.rows.size,
            key = { index -> indexedItemKey(index, sheet.rows[index]) },
        ) { index ->
            LazyLibraryItem(
                sheet.rows,
                sheet,
                colors,
                openApplied,
                doctor,
                status,
            )(this, index)
        }
        if (sheet.leftOut.isNotEmpty()) {
            // The fixed key "left-out" gives the header a stable identity across recompositions.
            scope.item(key = "left-out") {
                NotInThisFixLabel(sheet, colors, this)
            }
            // Each left-out item is drawn by ReportItemRowContent, built from the whole left-out
            // list and rendered at its own index.
            scope.items(
                count = sheet.leftOut.size,
                key = { index -> leftItemKey(sheet.leftOut[index]) },
                contentType = { null },
            ) { index ->
                ReportItemRowContent(sheet.leftOut, colors).renderItem(this, index)
            }
        }
    }

    /**
     * Builds the action through createSource; a null result ends here and nothing launches.
     * Otherwise applyAction runs as a coroutine in the given scope, so the press handler returns
     * at once.
     */
    private fun launchEntryAction(doctor: LibraryDoctorState, scope: CoroutineScope) {
        val recent = doctor.createSource() ?: return
        scope.launch {
            doctor.applyAction(recent)
        }
    }

    // The total is clamped to 1 so an empty run does not divide by zero.
    private fun safeFraction(done: Int, total: Int): Float =
        done.toFloat() / max(total, 1)

    /**
     * Returns the state's current value; a read inside a composable subscribes that composable to
     * later changes.
     */
    private fun readPreviews(state: State<LibraryDoctorController.CoverPreviews>): LibraryDoctorController.CoverPreviews {
        return state.value
    }

    /**
     * Marks a semantics node with the Button role and as disabled, so accessibility services
     * announce it as a button that cannot be used.
     */
    private fun disabledButtonSemantics(semantics: SemanticsPropertyReceiver) {
        semantics.role = Role.Button
        semantics.disabled()
    }

    private fun noOp() {
    }

    private fun readLoadedPreview(
        state: State<Pair<LibraryDoctorController.PreviewImage, ImageBitmap?>>,
    ): Pair<LibraryDoctorController.PreviewImage, ImageBitmap?> {
        return state.value
    }

    private fun readBitmap(state: State<ImageBitmap?>): ImageBitmap? {
        return state.value
    }

    /**
     * Keys a result item by row id, the same key the review rows use.
     */
    private fun itemKey(row: LibraryDoctorController.Row): Any {
        return row.id
    }

    /**
     * Adds one item per sheet row to the results list; unlike the review list, it has no left-out
     * section.
     */
    private fun buildMatchList(
        sheet: LibraryDoctorController.Sheet,
        colors: DesktopColors,
        scope: LazyListScope,
    ) {
        scope.items(
            count = sheet.rows.size,
            key = { index -> itemKey(sheet.rows[index]) },
        ) { index ->
            ItemRowContent(sheet.rows, colors).renderItem(this, index)
        }
    }

    /**
     * Accessors for MutableState holders: each read returns value and each write assigns it. An
     * assignment notifies the composables that read the state, so they recompose.
     */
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
        // The directory check and listing run on the IO dispatcher. withContext returns the list,
        // and it is assigned to entries back on the caller's dispatcher.
        writeEntries(
            entries,
            withContext(Dispatchers.IO) {
                val dir = LibraryDoctorPaths.journalPath
                if (Files.isDirectory(dir)) TagWriteJournal.listJournals(dir) else emptyList()
            },
        )
        // Runs only after the entries have been stored, so a reader that checks the flag sees the
        // finished list.
        writeFlag(loading, true)
    }

    @Composable
    internal fun NothingWrittenLabel(colors: DesktopColors, scope: LazyItemScope) {
        Text("Nothing has been written yet.", color = colors.textSecondary, style = AppTypography.emptyStyle())
    }
}
