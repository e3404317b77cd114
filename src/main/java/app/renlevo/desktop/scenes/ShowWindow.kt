package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.DoctorMessages
import app.renlevo.android.model.librarydoctor.DuplicateCopyPlanner
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorPlanner
import app.renlevo.android.model.librarydoctor.PlanResult
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.librarydoctor.CoverArtRepository
import app.renlevo.desktop.librarydoctor.LibraryDoctorChecker
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.LibraryDoctorPaths
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.TagWriteJournal
import app.renlevo.desktop.librarydoctor.TagWriteJournalFile
import app.renlevo.desktop.librarydoctor.TagWriteRestoreResult
import app.renlevo.desktop.librarydoctor.TagWriteRestorer
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Library Doctor page that [LibraryDoctorWindowPage] hands the view model's state to: the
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
 * What [FindingsColumn] lists, written from its call: [LibraryDoctorScene.renderFindingsList] (the
 * fix-all bar and the ignored note, the two items ahead of the findings, each finding's card, then the skipped findings).
 */
internal fun LazyListScope.buildFindingsList(
    check: LibraryDoctorCheck,
    findings: List<LibraryDoctorFinding>,
    skipped: List<LibraryDoctorFinding>,
    ignoredCount: Int,
    focusedAlbumId: String?,
    doctor: LibraryDoctorState,
    renderCover: @Composable (String, Modifier) -> Unit,
    onSelect: (String) -> Unit,
    onSkip: (String) -> Unit,
    storeAvailable: Boolean,
    pickFolder: () -> Path?,
    colors: DesktopColors,
) = LibraryDoctorScene.renderFindingsList(
    findings, skipped, doctor, check, storeAvailable, ignoredCount, focusedAlbumId,
    { id, modifier -> id?.let { renderCover(it, modifier) } }, onSelect, { mbid -> onSkip(LibraryDoctorPlanner.releaseUrl(mbid)) },
    pickFolder, colors, this,
)

/** The findings of [check] that are listed: those no Skip left out. */
internal fun app.renlevo.android.api.librarydoctor.LibraryDoctorState.findingsForCheck(check: LibraryDoctorCheck) =
    report?.findingsFor(check).orEmpty().filter { it.id !in skipped }

internal fun app.renlevo.android.api.librarydoctor.LibraryDoctorState.getSkippedFindingsForCheck(check: LibraryDoctorCheck) =
    report?.findingsFor(check).orEmpty().filter { it.id in skipped }

/** Findings of albums or artists ignored in the options: the options page ignores none, so none is left out. */
internal fun app.renlevo.android.api.librarydoctor.LibraryDoctorState.countIgnoredFindings(check: LibraryDoctorCheck) = 0

/** How many findings the options' ignore list leaves out, with the way to the options. */
@Composable
internal fun ignoredNote(count: Int, onOpenOptions: () -> Unit) {
    if (count == 0) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
        Text("Ignored in the options: $count", color = DesktopThemeColors.current.textSecondary, style = AppTypography.caption)
        RenleVoButton("Options", ButtonVariant.SECONDARY, onOpenOptions)
    }
}

/** A card's Check Files: reads the finding's files and compares them with what the server says ([ApplyFindingAction]). */
internal fun launchFindingAction(scope: CoroutineScope, doctor: LibraryDoctorState, finding: LibraryDoctorFinding) {
    scope.launch { ApplyFindingAction(doctor, finding)(this) }
}

/** A card's Review Fix…: the checked files' rows, in the review sheet. */
internal fun applyFixSelection(checked: LibraryDoctorChecker.Checked, doctor: LibraryDoctorState, finding: LibraryDoctorFinding) {
    doctor.writeGate.showFindingRows(LibraryDoctorController.rowsForPlan(checked.plan, checked.filePaths, checked.root), finding.check, finding)
}

/** A card's Find Cover Online: the lookup opens the cover's review, as Find Covers Online… does for the whole check. */
@Composable
internal fun renderFindCoverButton(
    coverState: CoverArtRepository.LookupState?,
    coverNote: MutableState<String?>,
    scope: CoroutineScope,
    doctor: LibraryDoctorState,
    finding: LibraryDoctorFinding,
    checked: LibraryDoctorChecker.Checked,
) = RenleVoButton("Find Cover Online", ButtonVariant.SECONDARY, {
    coverNote.value = null
    scope.launch { UpdateFindingTextState(doctor, finding, checked, coverNote)(this) }
}, enabled = coverState != CoverArtRepository.LookupState.Searching && checked.filePaths.isNotEmpty())

/** [UpdateFindingTextState]'s text: the card's cover lookup, which opens its review, or why none could. */
internal suspend fun buildFindingText(state: LibraryDoctorState, finding: LibraryDoctorFinding, checked: LibraryDoctorChecker.Checked?): String? =
    LibraryDoctorActions.fixCovers(state, listOf(finding), finding.check)

internal fun writeFindingText(text: MutableState<String?>, value: String?) {
    text.value = value
}

/** A card's Skip: the finding leaves the list and its count, until Undo Skip. */
@Composable
internal fun renderSkipButton(doctor: LibraryDoctorState, finding: LibraryDoctorFinding) =
    RenleVoButton("Skip", ButtonVariant.SECONDARY, { dismissFinding(doctor, finding) })

internal fun dismissFinding(doctor: LibraryDoctorState, finding: LibraryDoctorFinding) = doctor.check.setSkipped(finding.id, true)

/**
 * A checked duplicate-imports card: each copy of the album with what its files hold, the one suggested to keep, and
 * Keep This Copy…, which reviews moving the other copies' files to the Trash (the review asks before anything moves).
 */
@Composable
internal fun LibraryDoctorDuplicatesSection(
    finding: LibraryDoctorFinding,
    checked: LibraryDoctorChecker.Checked,
    writeGate: LibraryDoctorController,
    onDismiss: () -> Unit,
) {
    val colors = DesktopThemeColors.current
    val comparison = remember(checked) {
        DuplicateCopyPlanner.buildFindingPlan(finding, checked.tracks, checked.files, checked.diskFacts, checked.disk.folderImages, checked.folderListings)
    }
    var note by remember(finding.id) { mutableStateOf<String?>(null) }
    val dates = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault())
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
        comparison.refusal?.let { Text(DoctorMessages.trashBlockReason(it), color = colors.statusWarn, style = AppTypography.caption) }
        comparison.copies.forEach { copy ->
            val suggested = copy.id == comparison.suggestedKeepId
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium)) {
                Column(Modifier.weight(1f)) {
                    Text(copy.folders.joinToString(", ") + if (suggested) " (suggested to keep)" else "", color = colors.textPrimary, style = AppTypography.body)
                    DoctorMessages.albumDetailLines(copy) { dates.format(Instant.ofEpochMilli(it)) }.forEach {
                        Text(it, color = colors.textSecondary, style = AppTypography.caption)
                    }
                }
                if (comparison.refusal == null) RenleVoButton("Keep This Copy\u2026", if (suggested) ButtonVariant.PRIMARY else ButtonVariant.SECONDARY, {
                    note = when (val result = DuplicateCopyPlanner.planTrash(comparison, copy.id)) {
                        is PlanResult.Failure -> DoctorMessages.trashBlockReason(result.reason)
                        is PlanResult.Success ->
                            if (writeGate.applyDuplicateMerge(result.plan, copy.folders.joinToString(", "), finding, checked.filePaths)) null
                            else "Not every file of the copies was found in the music folder, or a review is open."
                    }
                })
            }
        }
        note?.let { Text(it, color = colors.statusWarn, style = AppTypography.caption) }
        RenleVoButton("Keep All Copies", ButtonVariant.SECONDARY, onDismiss)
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

/** Find Missing Lyrics…: the lyrics scan of the music folder (FindMissingLyricsJob); the songs found open in the review. */
internal suspend fun LibraryDoctorState.findMissingLyrics(): String? =
    mutableStateOf<String?>(null).also { output -> coroutineScope { FindMissingLyricsJob(this@findMissingLyrics, output)(this) } }.value

/** Upgrade to Word-by-Word…: asks the server again for the songs with line-by-line lyrics (UpgradeLyricsJob). */
internal suspend fun LibraryDoctorState.upgradeLyrics(): String? =
    mutableStateOf<String?>(null).also { output -> coroutineScope { UpgradeLyricsJob(this@upgradeLyrics, output)(this) } }.value
