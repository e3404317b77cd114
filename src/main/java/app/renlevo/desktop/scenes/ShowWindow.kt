package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.DoctorMessages
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorFixPlan
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.librarydoctor.CoverArtRepository
import app.renlevo.desktop.librarydoctor.LibraryDoctorChecker
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.LibraryDoctorPaths
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.TagWriteJournal
import app.renlevo.desktop.librarydoctor.TagWriteJournalFile
import app.renlevo.desktop.librarydoctor.TagWriteRestorer
import app.renlevo.desktop.librarydoctor.TagWriteRestoreResult
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Library Doctor page that [LibraryDoctorWindowPage] hands the view model's state to, laid out
 * as the first commit's workspace: the [Header], the folder notice, the checks by kind in
 * [LibraryDoctorActions.IssuesColumn], and beside them the selected check's findings (checking a
 * finding's files, the review of its fix and the write, the cover lookup) or the
 * [LibraryDoctorArtistImagesColumn]; the write history with Restore and the options (the music
 * folder) open from the header. [content] draws an album's cover, [onChange] opens an album,
 * [onFolder] keeps the music folder [chooseFolder] picks.
 */
@Composable
fun showWindow(
    doctor: LibraryDoctorState,
    content: @Composable (String, Modifier) -> Unit,
    onChange: (String) -> Unit,
    onFolder: (Path) -> Unit,
    chooseFolder: () -> Path?,
) {
    val colors = DesktopThemeColors.current
    val scope = rememberCoroutineScope()
    val state by doctor.check.state.collectAsState()
    val ui by doctor.state.collectAsState()
    val root by doctor.store.rootState.collectAsState()
    val checks by doctor.syncer.states.collectAsState()
    val sheet by doctor.writeGate.sheet.collectAsState()
    val covers by doctor.poller.results.collectAsState()
    var history by remember { mutableStateOf<List<TagWriteJournalFile>?>(null) }
    var fixAllMessage by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(ui.showsHistory) {
        if (ui.showsHistory) history = withContext(Dispatchers.IO) { TagWriteJournal.listJournals(LibraryDoctorPaths.journal()) }
    }
    fun line(text: String) = @Composable { Text(text, color = colors.textSecondary, style = AppTypography.body) }
    Column(Modifier.fillMaxSize().padding(Dimens.pagePadding), verticalArrangement = Arrangement.spacedBy(Dimens.spacingMedium)) {
        Header(doctor, state)
        if (state.report != null && root == null) LibraryDoctorScene.FolderNotice { chooseFolder()?.let(onFolder) }
        state.lastError?.let { LibraryDoctorScene.WarnLine(it) }
        val report = state.report
        when {
            ui.showsOptions -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium)) {
                line("Music folder: " + (root ?: "not chosen"))()
                RenleVoButton("Choose Music Folder", ButtonVariant.SECONDARY, { chooseFolder()?.let(onFolder) })
                RenleVoButton("Done", ButtonVariant.PRIMARY, doctor::closeOptions)
            }
            ui.showsHistory -> Box(Modifier.weight(1f).fillMaxWidth()) {
                val journals = history.orEmpty()
                val expanded = remember { mutableStateOf<Set<String>>(emptySet()) }
                val restoring = remember { mutableStateOf<String?>(null) }
                val selected = remember { mutableStateOf<TagWriteJournalFile?>(null) }
                val results = remember { mutableStateOf<Map<String, List<TagWriteRestoreResult>>>(emptyMap()) }
                val folder = rememberUpdatedState(root.orEmpty())
                // Each journal's card ([LibraryDoctorItemContent]): its date, folders and files, what it changed, Restore….
                val cards = LibraryDoctorItemContent(journals, colors, expanded, journals.mapNotNull { it.restoreOf }.toSet(), restoring, selected, results, folder)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium)) {
                            Text("Write History", color = colors.textPrimary, style = AppTypography.sectionHeading, modifier = Modifier.weight(1f))
                            RenleVoButton("Close", ButtonVariant.SECONDARY, { closeWriteHistory(doctor) })
                        }
                        if (history?.isEmpty() == true) line("Nothing has been written yet.")()
                    }
                    items(journals.size, key = { journals[it].path.toString() }) { cards.renderItem(this, it) }
                }
                selected.value?.let { journal ->
                    RestoreScreen.ConfirmPromptOverlay(
                        "Restore these files?",
                        "Each file gets back what it had before this write. A file that changed since is left alone.",
                        "Restore (${journal.filePaths.size})",
                        { selected.value = null },
                    ) {
                        selected.value = null
                        restoring.value = journal.path.toString()
                        scope.launch {
                            val musicFolder = doctor.store.getRootDirectory()
                            val outcome = withContext(Dispatchers.IO) {
                                TagWriteRestorer.restore(journal.entries, musicFolder?.toString().orEmpty(), musicFolder, TagWriteJournal(LibraryDoctorPaths.journal()))
                            }
                            results.value = results.value + (journal.path.toString() to outcome)
                            restoring.value = null
                            history = withContext(Dispatchers.IO) { TagWriteJournal.listJournals(LibraryDoctorPaths.journal()) }
                            // The server reads the restored files again.
                            runCatching { doctor.createSource()?.isScanning() }
                        }
                    }
                }
            }
            report != null -> Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.spacingLarge)) {
                val selected = ui.check ?: report.findings.firstOrNull()?.check ?: LibraryDoctorCheck.entries.first()
                LibraryDoctorActions.IssuesColumn(doctor, report, selected, ui.showsLyrics, ui.showsArtistImages, Modifier.width(240.dp).fillMaxHeight())
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    when {
                        ui.showsArtistImages -> LibraryDoctorArtistImagesColumn(doctor, root != null, chooseFolder) { link ->
                            runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(link)) }
                        }
                        else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
                            if (sheet.phase != LibraryDoctorController.Phase.Idle) item { ReviewPane(doctor, sheet) }
                            val findings = report.findingsFor(selected)
                            item { Text("${DoctorMessages.checkLabel(selected)} (${findings.size})", color = colors.textPrimary, style = AppTypography.sectionHeading) }
                            // The check's fix-all actions, as LibraryDoctorActions runs them: one review for every album ready.
                            if (findings.isNotEmpty() && !selected.isInformational && selected != LibraryDoctorCheck.DUPLICATE_IMPORTS) item {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
                                    RenleVoButton("Fix All\u2026", ButtonVariant.PRIMARY, {
                                        fixAllMessage = null
                                        scope.launch { fixAllMessage = LibraryDoctorActions.fixAlbums(doctor, findings, selected) }
                                    }, enabled = !sheet.isBusy)
                                    if (selected == LibraryDoctorCheck.MISSING_COVER) RenleVoButton("Find Covers Online\u2026", ButtonVariant.SECONDARY, {
                                        fixAllMessage = null
                                        scope.launch { fixAllMessage = LibraryDoctorActions.fixCovers(doctor, findings, selected) }
                                    }, enabled = !sheet.isBusy && !doctor.stopCheck())
                                    fixAllMessage?.let { line(it)() }
                                }
                            }
                            items(findings, key = { it.id }) { finding ->
                                FindingPane(doctor, finding, checks[finding.id], covers[finding.id], content, onChange) {
                                    scope.launch { doctor.createSource()?.let { doctor.syncer.checkFinding(finding, it) } }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One finding: its album, what is wrong, and what its files show once checked. */
@Composable
private fun FindingPane(
    doctor: LibraryDoctorState,
    finding: LibraryDoctorFinding,
    checked: LibraryDoctorChecker.CheckState?,
    cover: CoverArtRepository.LookupState?,
    content: @Composable (String, Modifier) -> Unit,
    onChange: (String) -> Unit,
    checkFiles: () -> Unit,
) {
    val colors = DesktopThemeColors.current
    val scope = rememberCoroutineScope()
    Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium)) {
        finding.albumIds.firstOrNull()?.let { content(it, Modifier.size(48.dp)) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(LibraryDoctorChecker.formatTitle(finding), color = colors.textPrimary, style = AppTypography.body)
            Text(DoctorMessages.findingSummary(finding), color = colors.textSecondary, style = AppTypography.caption)
            val done = (checked as? LibraryDoctorChecker.CheckState.Done)?.checked
            when (checked) {
                LibraryDoctorChecker.CheckState.Checking -> Text("Checking the files\u2026", color = colors.textSecondary, style = AppTypography.caption)
                is LibraryDoctorChecker.CheckState.Failed -> Text(checked.message, color = colors.destructive, style = AppTypography.caption)
                is LibraryDoctorChecker.CheckState.Done -> CheckedView(finding, checked.checked)
                null -> Unit
            }
            when (cover) {
                is CoverArtRepository.LookupState.Found -> Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
                    Picture(cover.cover.sourceUrl) { cover.cover.data }
                    Text("Cover found at " + cover.cover.hostOrSourceUrl(), color = colors.textSecondary, style = AppTypography.caption)
                }
                is CoverArtRepository.LookupState.Failed -> Text(cover.message, color = colors.destructive, style = AppTypography.caption)
                CoverArtRepository.LookupState.NotFound -> Text("No cover was found online.", color = colors.textSecondary, style = AppTypography.caption)
                CoverArtRepository.LookupState.Searching -> Text("Looking for a cover\u2026", color = colors.textSecondary, style = AppTypography.caption)
                null -> Unit
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
                RenleVoButton("Check Files", ButtonVariant.SECONDARY, checkFiles, enabled = checked != LibraryDoctorChecker.CheckState.Checking)
                if (done != null && done.plan.status == LibraryDoctorFixPlan.FixStatus.Ready) {
                    RenleVoButton("Review Fix", ButtonVariant.PRIMARY, {
                        doctor.writeGate.showFindingRows(LibraryDoctorController.rowsForPlan(done.plan, done.filePaths, done.root), finding.check, finding)
                    })
                }
                if (done != null && finding.check == LibraryDoctorCheck.MISSING_COVER) {
                    RenleVoButton("Find Cover Online", ButtonVariant.SECONDARY, { scope.launch { doctor.poller.fetchCover(finding, done.files) } })
                }
                finding.albumIds.firstOrNull()?.let { id -> RenleVoButton("Open Album", ButtonVariant.SECONDARY, { onChange(id) }) }
            }
        }
    }
}

/**
 * The open review: each file's card ([ReviewRow]: its tags now and after, the cover it gets, a
 * tick to leave it out), then Write; while writing, the count; after, the outcome.
 */
@Composable
private fun ReviewPane(doctor: LibraryDoctorState, sheet: LibraryDoctorController.Sheet) {
    val colors = DesktopThemeColors.current
    val scope = rememberCoroutineScope()
    val previews by doctor.writeGate.previews.collectAsState()
    // Builds the previews again whenever the set of rows changes.
    LaunchedEffect(sheet.rows.map { it.id }) { doctor.writeGate.buildCoverPreviews() }
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
        Text("Review before writing", color = colors.textPrimary, style = AppTypography.sectionHeading)
        for (row in sheet.rows) {
            ReviewRow(row, previews, row.cover?.previewKey) { doctor.writeGate.setRowIncluded(row.id, it) }
            row.writeError?.let { Text(it, color = colors.destructive, style = AppTypography.caption) }
            if (row.written) Text("Written", color = colors.accentSolid, style = AppTypography.caption)
        }
        for (left in sheet.leftOut) Text("Not in this fix: ${left.title}: ${left.reason}", color = colors.textSecondary, style = AppTypography.caption)
        sheet.batchError?.let { Text(it, color = colors.destructive, style = AppTypography.body) }
        when (val phase = sheet.phase) {
            is LibraryDoctorController.Phase.Writing -> Text("Writing ${phase.done} of ${phase.total}\u2026", color = colors.textSecondary, style = AppTypography.body)
            LibraryDoctorController.Phase.Review -> Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
                RenleVoButton("Write ${sheet.changeCount} Changes", ButtonVariant.PRIMARY, {
                    scope.launch { doctor.createSource()?.let { doctor.writeGate.writeFixes(doctor.createCallbacks(it)) } }
                }, enabled = sheet.countFixable > 0)
                RenleVoButton("Cancel", ButtonVariant.SECONDARY, { doctor.writeGate.reset() })
            }
            else -> Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall), verticalAlignment = Alignment.CenterVertically) {
                sheet.summary?.let { Text(LibraryDoctorSummaries.writeScan(it), color = colors.textSecondary, style = AppTypography.body) }
                RenleVoButton("Done", ButtonVariant.SECONDARY, { doctor.writeGate.reset() })
            }
        }
    }
}

/** The picture [load] reads for [key], or nothing while it loads or when it can't be read. */
@Composable
private fun Picture(key: String?, load: suspend () -> ByteArray?) {
    val bitmap by produceState<ImageBitmap?>(null, key) { value = readBitmap(load()) }
    bitmap?.let { Image(it, contentDescription = null, modifier = Modifier.size(64.dp)) }
}
