package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.lazy.rememberLazyListState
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
import app.renlevo.android.model.librarydoctor.LibraryDoctorPlanner
import app.renlevo.android.model.librarydoctor.LibraryDoctorVerdict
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
 * The Library Doctor page that [LibraryDoctorWindowPage] hands the view model's state to: the first commit's
 * [LibraryDoctorWorkspace]. [content] draws an album's cover, [onChange] opens an album, [onFolder] keeps the music
 * folder [chooseFolder] picks; the artist images pane opens an artist's folder in the desktop's file browser.
 */
@Composable
fun showWindow(
    doctor: LibraryDoctorState,
    content: @Composable (String, Modifier) -> Unit,
    onChange: (String) -> Unit,
    onFolder: (Path) -> Unit,
    chooseFolder: () -> Path?,
) = LibraryDoctorWorkspace(
    doctor, content, onChange,
    onSkip = { link -> runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(link)) } },
    pickFolder = { chooseFolder()?.also(onFolder) },
)

/**
 * The panes that [LibraryDoctorWorkspace] draws and no file of its own holds yet, written from its calls: the findings of
 * the selected check ([findingsColumn]: each finding's card, checking its files, its fix's review, the cover lookup; the
 * check's Fix All and Find Covers Online), the options page (the music folder), the lyrics pane (the flagged lyrics) and
 * the write history with Restore.
 */
@Composable
internal fun findingsColumn(
    renlevoState: LibraryDoctorState,
    apiState: app.renlevo.android.api.librarydoctor.LibraryDoctorState,
    selectedCheck: LibraryDoctorCheck,
    focusedAlbumId: String?,
    storeAvailable: Boolean,
    renderCover: @Composable (String, Modifier) -> Unit,
    onSelect: (String) -> Unit,
    onSkip: (String) -> Unit,
    pickFolder: () -> Path?,
) {
    val doctor = renlevoState
    val colors = DesktopThemeColors.current
    val scope = rememberCoroutineScope()
    val checks by doctor.syncer.states.collectAsState()
    val sheet by doctor.writeGate.sheet.collectAsState()
    val covers by doctor.poller.results.collectAsState()
    var fixAllMessage by remember { mutableStateOf<String?>(null) }
    val findings = apiState.report?.findingsFor(selectedCheck).orEmpty()
    val listState = rememberLazyListState()
    // The finding that holds the focused album is scrolled into view (after the heading and the Fix All row).
    LaunchedEffect(focusedAlbumId, selectedCheck) {
        val index = findings.indexOfFirst { focusedAlbumId != null && focusedAlbumId in it.albumIds }
        if (index >= 0) listState.scrollToItem(index + 2)
    }
    LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
        item { Text("${DoctorMessages.checkLabel(selectedCheck)} (${findings.size})", color = colors.textPrimary, style = AppTypography.sectionHeading) }
        // The check's fix-all actions, as LibraryDoctorActions runs them: one review for every album ready.
        item {
            if (findings.isNotEmpty() && !selectedCheck.isInformational && selectedCheck != LibraryDoctorCheck.DUPLICATE_IMPORTS) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
                    RenleVoButton("Fix All\u2026", ButtonVariant.PRIMARY, {
                        fixAllMessage = null
                        scope.launch { fixAllMessage = LibraryDoctorActions.fixAlbums(doctor, findings, selectedCheck) }
                    }, enabled = !sheet.isBusy && storeAvailable)
                    if (selectedCheck == LibraryDoctorCheck.MISSING_COVER) RenleVoButton("Find Covers Online\u2026", ButtonVariant.SECONDARY, {
                        fixAllMessage = null
                        scope.launch { fixAllMessage = LibraryDoctorActions.fixCovers(doctor, findings, selectedCheck) }
                    }, enabled = !sheet.isBusy && storeAvailable && !doctor.stopCheck())
                    fixAllMessage?.let { Text(it, color = colors.textSecondary, style = AppTypography.body) }
                }
            }
        }
        items(findings, key = { it.id }) { finding ->
            FindingPane(doctor, finding, checks[finding.id], covers[finding.id], renderCover, onSelect) {
                scope.launch { doctor.createSource()?.let { doctor.syncer.checkFinding(finding, it) } }
            }
        }
    }
}

/** The options page: the music folder on this computer that holds the server's music. */
@Composable
internal fun LibraryDoctorOptionsPage(renlevoState: LibraryDoctorState, pickFolder: () -> Path?, onBack: () -> Unit, modifier: Modifier) {
    val colors = DesktopThemeColors.current
    val root by renlevoState.store.rootState.collectAsState()
    Column(modifier.fillMaxSize().padding(Dimens.pagePadding), verticalArrangement = Arrangement.spacedBy(Dimens.spacingMedium)) {
        Text("Options", color = colors.textPrimary, style = AppTypography.headline)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium)) {
            Text("Music folder: " + (root ?: "not chosen"), color = colors.textSecondary, style = AppTypography.body)
            RenleVoButton("Choose Music Folder", ButtonVariant.SECONDARY, { applyPickedRoot(pickFolder, renlevoState) })
            RenleVoButton("Done", ButtonVariant.PRIMARY, onBack)
        }
    }
}

/** The lyrics pane: the songs whose lyrics were flagged (a song's Flag Lyrics), with Find Again and Remove Flag. */
@Composable
internal fun LyricsColumn(renlevoState: LibraryDoctorState, canRead: Boolean, pathProvider: () -> Path?) {
    val colors = DesktopThemeColors.current
    val sheet by renlevoState.writeGate.sheet.collectAsState()
    val flags by renlevoState.catalogue.flags.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Dimens.spacingMedium)) {
        Text("Lyrics", color = colors.textPrimary, style = AppTypography.sectionHeading)
        if (flags.isEmpty()) Text("No song's lyrics are flagged. Flag Lyrics in a song's menu lists it here.", color = colors.textSecondary, style = AppTypography.body)
        if (!canRead) RenleVoButton("Choose Music Folder", ButtonVariant.SECONDARY, { applyPickedRoot(pathProvider, renlevoState) })
        FlaggedLyricsSection(renlevoState, enabled = canRead, locked = sheet.isBusy)
    }
}

/** Write History: every journaled write as a card with Restore…, which asks first. */
@Composable
fun LibraryDoctorRestoreSheet(state: LibraryDoctorState, onDismiss: () -> Unit) {
    val doctor = state
    val colors = DesktopThemeColors.current
    val scope = rememberCoroutineScope()
    val root by doctor.store.rootState.collectAsState()
    var history by remember { mutableStateOf<List<TagWriteJournalFile>?>(null) }
    LaunchedEffect(Unit) { history = withContext(Dispatchers.IO) { TagWriteJournal.listJournals(LibraryDoctorPaths.journal()) } }
    val journals = history.orEmpty()
    val expanded = remember { mutableStateOf<Set<String>>(emptySet()) }
    val restoring = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<TagWriteJournalFile?>(null) }
    val results = remember { mutableStateOf<Map<String, List<TagWriteRestoreResult>>>(emptyMap()) }
    val folder = rememberUpdatedState(root.orEmpty())
    // Each journal's card ([LibraryDoctorItemContent]): its date, folders and files, what it changed, Restore….
    val cards = LibraryDoctorItemContent(journals, colors, expanded, journals.mapNotNull { it.restoreOf }.toSet(), restoring, selected, results, folder)
    DoctorSheetFrame(maxWidth = 780.dp, maxHeight = 760.dp) {
        LazyColumn(Modifier.padding(Dimens.pagePadding), verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium)) {
                    Text("Write History", color = colors.textPrimary, style = AppTypography.sectionHeading, modifier = Modifier.weight(1f))
                    RenleVoButton("Done", ButtonVariant.PRIMARY, onDismiss, enabled = restoring.value == null)
                }
                if (history?.isEmpty() == true) Text("Nothing has been written yet.", color = colors.textSecondary, style = AppTypography.body)
            }
            items(journals.size, key = { journals[it].path.toString() }) { cards.renderItem(this, it) }
        }
    }
    selected.value?.let { journal ->
        // What a restore does, by what the write changed (RestoreScreen.3's wording).
        val message = when {
            JournalSummary.allHaveLyrics(journal) && journal.entries.any { it.lyricsFile?.previousContents != null } ->
                "Each lyrics file this write replaced gets its old contents back, and each one it created is removed. A file that changed since is left alone."
            JournalSummary.allHaveLyrics(journal) -> "Each lyrics file this write created is removed again. A file that changed since is left alone."
            JournalSummary.allEntriesTrashed(journal) -> "Each file this write moved to the Trash goes back to where it was, while that place is still free. A file that changed since is left alone. Your server rescans afterwards."
            JournalSummary.allHaveArtistImage(journal) -> "Each artist.jpg this write created is removed again, and the placeholder it replaced is put back. A file that changed since is left alone. Your server rescans afterwards."
            else -> "Each file gets back the tags and the cover it had before this write. A file that changed since is left alone. Your server rescans afterwards."
        }
        RestoreScreen.ConfirmPromptOverlay(
            "Restore these files?",
            message,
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
    var coverNote by remember(finding.id) { mutableStateOf<String?>(null) }
    Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium)) {
        finding.albumIds.firstOrNull()?.let { content(it, Modifier.size(48.dp)) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(LibraryDoctorChecker.formatTitle(finding), color = colors.textPrimary, style = AppTypography.body)
            Text(DoctorMessages.findingSummary(finding), color = colors.textSecondary, style = AppTypography.caption)
            val done = (checked as? LibraryDoctorChecker.CheckState.Done)?.checked
            when (checked) {
                LibraryDoctorChecker.CheckState.Checking -> Text("Checking the files\u2026", color = colors.textSecondary, style = AppTypography.caption)
                is LibraryDoctorChecker.CheckState.Failed -> Text(checked.message, color = colors.destructive, style = AppTypography.caption)
                is LibraryDoctorChecker.CheckState.Done -> {
                    CheckedView(finding, checked.checked)
                    // A confirmed split or compilation can take its tags from a MusicBrainz release.
                    if (checked.checked.disk.verdict == LibraryDoctorVerdict.CONFIRMED && LibraryDoctorPlanner.isSplitOrCompilation(finding)) {
                        MusicBrainzSection(doctor, finding, checked.checked) { mbid ->
                            runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(LibraryDoctorPlanner.releaseUrl(mbid))) }
                        }
                    }
                }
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
            coverNote?.let { Text(it, color = colors.textSecondary, style = AppTypography.caption) }
            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
                RenleVoButton("Check Files", ButtonVariant.SECONDARY, checkFiles, enabled = checked != LibraryDoctorChecker.CheckState.Checking)
                if (done != null && done.plan.status == LibraryDoctorFixPlan.FixStatus.Ready) {
                    RenleVoButton("Review Fix", ButtonVariant.PRIMARY, {
                        doctor.writeGate.showFindingRows(LibraryDoctorController.rowsForPlan(done.plan, done.filePaths, done.root), finding.check, finding)
                    })
                }
                if (done != null && finding.check == LibraryDoctorCheck.MISSING_COVER) {
                    // The lookup opens the cover's review, as Find Covers Online… does for the whole check.
                    RenleVoButton("Find Cover Online", ButtonVariant.SECONDARY, {
                        coverNote = null
                        scope.launch { coverNote = LibraryDoctorActions.fixCovers(doctor, listOf(finding), finding.check) }
                    }, enabled = cover != CoverArtRepository.LookupState.Searching)
                }
                finding.albumIds.firstOrNull()?.let { id -> RenleVoButton("Open Album", ButtonVariant.SECONDARY, { onChange(id) }) }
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
