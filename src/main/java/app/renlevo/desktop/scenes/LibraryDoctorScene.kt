/*
 * Builds the Compose pieces of the Library Doctor screen: the header with the report summary, the
 * check rows, the finding cards with their on-disk check details, the fix-all and cover lookup
 * bar, the findings list, and the lyrics column. Composables read the shared LibraryDoctorState by
 * collecting its controller, monitor, syncer, poller and writeGate flows with collectAsState, so
 * each piece recomposes when a flow emits. A button click launches a suspend action on a scope
 * tied to the composition. The action's returned text goes into a small MutableState that the same
 * composable shows as a status line, and the bars keep the Job so Cancel can stop it. Most action
 * buttons are disabled while the review sheet reports busy, or while a fix or lookup progress flow
 * holds a value.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import app.renlevo.android.api.librarydoctor.ArtistImageState
import app.renlevo.android.model.LyricsFlag
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import app.renlevo.desktop.rememberFittedArtworkSlot
import app.renlevo.desktop.ProvideFittedArtworkSlot
import app.renlevo.android.model.librarydoctor.LibraryDoctorAlbumPart
import app.renlevo.android.model.librarydoctor.LibraryDoctorDetail
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.DoctorMessages
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorFixPlan
import app.renlevo.android.model.librarydoctor.LibraryDoctorSkipReason
import app.renlevo.android.model.librarydoctor.LibraryDoctorVerdict
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.librarydoctor.LibraryDoctorChecker
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.MacWordingFilter
import app.renlevo.desktop.librarydoctor.LyricsFixTexts
import app.renlevo.desktop.onPress
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Job
import app.renlevo.desktop.librarydoctor.CoverArtRepository

/**
 * Top row of the screen: the title and report summary on the left, a spinner and progress label
 * while a check runs, then Write History, Options and the check button. The check button reads
 * "Check Library" until a report exists and "Check Again" after that. It is disabled while
 * isChecking is true, so refresh cannot be started again during a running check.
 */
@Composable
internal fun Header(controller: LibraryDoctorState, libraryState: app.renlevo.android.api.librarydoctor.LibraryDoctorState) {
    val colors = DesktopThemeColors.current
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium)) {
        // weight(1f) gives this column all the width the spinner and buttons leave, which pushes
        // those to the right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Library Doctor", color = colors.textPrimary, style = AppTypography.headline)
            // runs and ui are only read as produceState keys below: any new value of runs, the
            // report or showsHistory restarts the producer and reads the write time again.
            val runs by controller.processor.runs.collectAsState()
            val ui by controller.uiState.collectAsState()
            // The journal is read again after each write run, check and closing of Write History (a restore).
            val writtenAt by produceState<Long?>(null, runs, libraryState.report, ui.showsHistory) {
                // The journal read runs on the IO dispatcher to keep the UI thread free. The value
                // starts as null, so the first summary has no write time until this read finishes.
                value = withContext(Dispatchers.IO) { LibraryDoctorSummary.lastWriteMillis() }
            }
            // With no report yet (null), no summary line is drawn at all.
            libraryState.report?.let {
                Text(LibraryDoctorSummary.summarize(it, writtenAtMillis = writtenAt), color = colors.textSecondary, style = AppTypography.body)
            }
        }
        if (libraryState.isChecking) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), color = colors.accentSolid,
                strokeWidth = 2.dp)
            // progressLabel turns the check's progress value into the text shown next to the
            // spinner.
            Text(LibraryDoctorSummary.progressLabel(libraryState.progress),
                color = colors.textSecondary, style = AppTypography.body)
        }
        Tooltip("Every tag write RenleVo made to your files, with Restore.") { writeHistoryButton(controller) }
        Tooltip("The music folder, the unlock, album page notes and what Library Doctor ignores.") { optionsButton(controller) }
        RenleVoButton(
            text = if (libraryState.report == null) "Check Library" else "Check Again",
            variant = ButtonVariant.SECONDARY,
            onClick = controller::refresh,
            enabled = !libraryState.isChecking,
        )
    }
}

/** Stores a picked library root; a cancelled picker (null) leaves it unchanged. */
internal fun applyPickedRoot(pickRoot: () -> Path?, state: LibraryDoctorState) {
    pickRoot()?.let { state.store.setRoot(it) }
}

/**
 * Hides the Write History view by setting its visibility flag on the state holder to false.
 */
internal fun closeWriteHistory(state: LibraryDoctorState) {
    state.setWriteHistoryVisible(false)
}

@Composable
private fun writeHistoryButton(state: LibraryDoctorState) {
    // Opens Write History by setting the same flag that closeWriteHistory clears.
    RenleVoButton(
        "Write History…",
        onClick = { state.setWriteHistoryVisible(true) },
        variant = ButtonVariant.SECONDARY,
    )
}

@Composable
private fun optionsButton(state: LibraryDoctorState) {
    RenleVoButton(
        "Options",
        onClick = state::openOptions,
        variant = ButtonVariant.SECONDARY,
    )
}

/**
 * Shows the result of checking one finding's files on disk. It draws a summary line coloured by
 * verdict, the missing paths, up to six tag changes, pending disc totals, cover coverage for the
 * missing-cover check, and the fix plan status.
 */
@Composable
internal fun CheckedView(finding: LibraryDoctorFinding, checked: LibraryDoctorChecker.Checked) {
    var colors = DesktopThemeColors.getColors()
    // Track titles by id, so the change rows name tracks instead of showing raw ids.
    val trackTitle = remember(checked) { checked.tracks.associate { it.id to it.title } }
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // Only CONFIRMED counts as good: every other verdict draws the summary line in the warning
        // colour.
        val isConfirmed = checked.disk.status == LibraryDoctorVerdict.CONFIRMED
        val checkedLine = MacWordingFilter.sanitize(LibraryDoctorChecker.formatSummary(checked))
        Text(
            checkedLine,
            color = if (isConfirmed) colors.statusGood else colors.statusWarn,
            style = AppTypography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
        )
        // Which paths are missing, shown selectable when the files are gone.
        checked.buildReport()?.let { pathMissing ->
            if (checked.disk.status == LibraryDoctorVerdict.FILES_MISSING) {
                // Each note gets its own SelectionContainer, so a single path can be selected and
                // copied on its own.
                for (line in DoctorMessages.pathNotes(pathMissing)) {
                    SelectionContainer {
                        Text(MacWordingFilter.sanitize(line), color = colors.textSecondary, style = AppTypography.bodySmall)
                    }
                }
            }
        }
        // What the fix would change per track (first six entries), with track titles
        // instead of raw ids.
        checked.disk.tagChanges.take(6).forEach { entry ->
            Text(
                DoctorMessages.tagChangeText(entry, trackTitle[entry.trackId]),
                color = colors.textSecondary,
                style = AppTypography.bodySmall,
            )
        }
        // Entries still waiting for a disc total.
        checked.disk.discTotalPending.forEach { entry ->
            Text(DoctorMessages.discTotalText(entry), color = colors.textSecondary, style = AppTypography.bodySmall)
        }
        // Cover coverage, shown only for the missing-cover check.
        if (finding.check == LibraryDoctorCheck.MISSING_COVER) {
            // coverage may be null; then no cover line is drawn even for the missing-cover check.
            checked.disk.coverage?.let { coverage ->
                Text(DoctorMessages.coverText(coverage), color = colors.textSecondary, style = AppTypography.bodySmall)
            }
        }
        val planStatus = checked.plan.status
        when (planStatus) {
            LibraryDoctorFixPlan.FixStatus.Ready -> {
                // Ready shows the number of files the plan would change. For example, a plan with
                // 12 files reads "Files to change: 12.".
                Text(
                    "Ready to fix. Files to change: ${checked.plan.files.size}.",
                    color = colors.statusGood,
                    style = AppTypography.bodySmall,
                )
            }
            is LibraryDoctorFixPlan.FixStatus.ReportOnly -> {
                // The reason is shown only for confirmed findings or report-only duplicates.
                if (isConfirmed || planStatus.reason == LibraryDoctorSkipReason.DUPLICATES_ARE_REPORT_ONLY) {
                    // For a warning verdict, a report-only plan shows no reason unless the reason
                    // is that duplicates are report-only.
                    Text(
                        MacWordingFilter.sanitize(DoctorMessages.noFixReason(planStatus.reason)),
                        color = colors.textSecondary,
                        style = AppTypography.bodySmall,
                    )
                }
            }
        }
    }
}

// Helpers of the library doctor screen.
object LibraryDoctorScene {
    /**
     * Delegates to setCheck on the state holder; nothing else happens here.
     */
    internal fun runCheck(
        libraryState: LibraryDoctorState,
        check: LibraryDoctorCheck,
    ) {
        libraryState.setCheck(check)
    }

    // Explains that the report is server-only and offers a button to pick the local music folder.
    @Composable
    internal fun FolderNotice(onChoose: () -> Unit) {
        val colors = DesktopThemeColors.getColors()
        // Clipped, rounded, elevated strip; the text takes the free width between the icon and the
        // button through weight(1f).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AppShapes.medium))
                .background(colors.elevated)
                .padding(Dimens.medium),
            horizontalArrangement = Arrangement.spacedBy(Dimens.medium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.FolderOpen, contentDescription = null,
                modifier = Modifier.size(16.dp), tint = colors.textSecondary
            )
            Text(
                "This report comes from your server only. To check an album's files and fix them, choose the folder on this computer that holds your server's music, for example the mounted NAS share.",
                style = AppTypography.body,
                color = colors.textSecondary,
                modifier = Modifier.weight(1f)
            )
            // What choosing does is up to the caller's onChoose.
            RenleVoButton("Choose Music Folder", variant = ButtonVariant.SECONDARY, onClick = onChoose)
        }
    }

    // A single warning message with a leading warning icon.
    @Composable
    internal fun WarnLine(text: String) {
        val colors = DesktopThemeColors.getColors()
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            Icon(
                Icons.Filled.Warning, contentDescription = null,
                modifier = Modifier.size(14.dp), tint = colors.statusWarn
            )
            // Text and icon both use the warning colour. Top alignment keeps the icon on the first
            // line when the text wraps.
            Text(text, style = AppTypography.body, color = colors.statusWarn)
        }
    }

    /**
     * A clickable row in the check list: a coloured dot, the title, an optional flag badge and an
     * optional count. badgeCount defaults to 0, which hides the badge. A null count hides the
     * number, while 0 is still drawn as "0".
     */
    @Composable
    internal fun CheckRow(
        title: String,
        count: Int?,
        indicatorColor: Color,
        selected: Boolean,
        onClick: () -> Unit,
        badgeCount: Int = 0,
    ) {
        val colors = DesktopThemeColors.colors
        val shape = RoundedCornerShape(7.dp)
        val modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.elevated)
        // An unselected row still draws a 2dp border, only transparent, so the content does not
        // shift when selection changes. The border comes after clip and background, then onPress,
        // then padding. That order puts the click area over the whole row, padding included.
        val rowModifier = modifier.border(
                width = 2.dp,
                color = if (selected) colors.accentSolid else Color.Transparent,
                shape = shape,
            ).onPress(onClick).padding(
            horizontal = Dimens.contentPadding,
            vertical = Dimens.contentPaddingSmall,
        )

        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(Dimens.contentPaddingSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 8dp circle shows indicatorColor, which callers can take from severityColor.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(indicatorColor),
            )

            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                style = AppTypography.bodyStyle(),
            )

            if (badgeCount > 0) {
                // The tooltip text for the badge comes from LyricsFixTexts with the same count.
                Tooltip(LyricsFixTexts.flaggedSongsLabel(badgeCount)) {
                    renderCountBadge(colors, badgeCount)
                }
            }

            if (count != null) {
                Text(
                    text = count.toString(),
                    color = colors.textPrimary,
                    style = AppTypography.labelStyle(),
                )
            }
        }
    }

    @Composable
    internal fun severityColor(check: LibraryDoctorCheck, issueCount: Int): Color {
        val colors = DesktopThemeColors.colors
        // A check without issues is shown as passed, whatever its severity.
        return when {
            issueCount <= 0 -> colors.statusGood
            check.isInformational -> colors.textTertiary
            check.isSevere -> colors.destructive
            else -> colors.statusWarn
        }
    }

  // Row that shows how many items were ignored and not listed, with an "Options" link.
  // Nothing is shown when the count is zero or less.
  @Composable
  internal fun IgnoredNote(count: Int, action: () -> Unit) {
    if (count <= 0) return
    val c = DesktopThemeColors.colors
    Row(
      horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        "Ignored and not listed: $count",
        style = AppTypography.bodyMedium,
        color = c.textSecondary,
      )
      // The "Options" text acts as a link: pressing it calls action, which callers pass as the
      // state's openOptions or their own handler.
      Text(
        "Options",
        modifier = Modifier.onPress(action),
        style = AppTypography.bodyMedium,
        color = c.accentSolid,
      )
    }
  }

    @Composable
    private fun renderCountBadge(
        colors: DesktopColors,
        count: Int,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            Icon(
                Icons.Filled.Flag,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = colors.textSecondary,
            )
            Text(count.toString(), color = colors.textSecondary, style = AppTypography.badge)
        }
    }

    @Composable
    internal fun FindingCard(
        state: LibraryDoctorState,
        finding: LibraryDoctorFinding,
        selected: Boolean,
        expanded: Boolean,
        coverArt: @Composable (url: String?, modifier: Modifier) -> Unit,
        onOpenAlbum: (albumId: String) -> Unit,
        onPathChange: (String) -> Unit,
        pickPath: () -> Path?,
    ) {
        val colors = DesktopThemeColors.colors
        val cardShape = RoundedCornerShape(10.dp)
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(colors.elevated)
                    .border(2.dp, if (selected) colors.accentSolid else Color.Transparent, cardShape)
                    .padding(Dimens.cardPadding()),
            verticalArrangement = Arrangement.spacedBy(Dimens.stack()),
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(Dimens.cardPadding()),
            ) {
                // The same remembered slot gives the clip shape and is provided to coverArt, so
                // the loaded art is fitted to the slot it is drawn in.
                val artworkSlot = rememberFittedArtworkSlot()
                Box(
                    modifier =
                        Modifier
                            .size(56.dp)
                            .clip(artworkSlot.createShape(6.dp))
                            .background(colors.inputBackground),
                    contentAlignment = Alignment.Center,
                ) {
                    // With no coverArtId the slot shows a music note icon on the input background
                    // instead of calling coverArt.
                    if (finding.coverArtId != null) {
                        ProvideFittedArtworkSlot(artworkSlot) {
                            coverArt(finding.coverArtId, Modifier.fillMaxSize())
                        }
                    } else {
                        Icon(
                            Icons.Filled.MusicNote,
                            contentDescription = null,
                            tint = colors.textTertiary,
                        )
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        finding.name,
                        color = colors.textPrimary,
                        style = AppTypography.titleSmall,
                    )
                    // An empty artist string hides the artist line rather than leaving a blank
                    // gap.
                    if (finding.artist.isNotEmpty()) {
                        Text(
                            finding.artist,
                            color = colors.textSecondary,
                            style = AppTypography.bodySmall,
                        )
                    }
                    Text(
                        MacWordingFilter.sanitize(DoctorMessages.findingSummary(finding)),
                        color = colors.textPrimary,
                        style = AppTypography.bodySmall,
                    )
                }
                val keeper = findKeeperAlbumId(finding)
                // Keyed on keeper and onOpenAlbum, so the same lambda instance is kept while both
                // stay unchanged. It also checks for null, although the button is disabled in that
                // case.
                val onClick =
                    remember(keeper, onOpenAlbum) { { if (keeper != null) onOpenAlbum(keeper) } }
                RenleVoButton(
                    text = "Open Album",
                    variant = ButtonVariant.SECONDARY,
                    onClick = onClick,
                    enabled = keeper != null,
                )
            }

            // Split shows a field table with the differing fields marked, and Compilation lists
            // its parts. Duplicates lists its parts only when there are at least two, and any
            // other detail type draws nothing here.
            when (val detail = finding.detail) {
                is LibraryDoctorDetail.Split ->
                    LibraryDoctorActions.renderKeyFieldTable(
                        detail.parts,
                        detail.differing.toSet(),
                    )

                is LibraryDoctorDetail.Compilation -> PartsList(detail.parts)

                is LibraryDoctorDetail.Duplicates ->
                    if (detail.parts.size > 1) {
                        PartsList(detail.parts)
                    }

                else -> Unit
            }

            // Split advice wins; compilation advice is asked for only when splitAdvice gives null.
            // With neither, no note box is drawn.
            val note = DoctorMessages.splitAdvice(finding) ?: DoctorMessages.compilationAdvice(finding)
            if (note != null) {
                Text(
                    text = note,
                    color = colors.textPrimary,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(7.dp))
                            .background(colors.statusGood.copy(alpha = 0.14f))
                            .padding(Dimens.stack()),
                    style = AppTypography.bodySmall,
                )
            }

            // with makes LibraryDoctorActions the receiver, so its filesSection can be called.
            // expanded, onPathChange and pickPath are passed through to it.
            with(LibraryDoctorActions) { filesSection(state, finding, expanded, onPathChange, pickPath) }
        }
    }

    /**
     * Chooses the album that Open Album opens. For a Split detail with a keeperAlbumId it returns
     * that id. Otherwise, or if that id is null, it returns the first of albumIds, for example "b"
     * from ["b", "c"]. With no album ids it gives null, which disables the button.
     */
    private fun findKeeperAlbumId(finding: LibraryDoctorFinding): String? =
        (finding.detail as? LibraryDoctorDetail.Split)?.keeperAlbumId
            ?: finding.albumIds.firstOrNull()

    /** One line per album part: artist and track count. */
    @Composable
    private fun PartsList(parts: List<LibraryDoctorAlbumPart>) {
        val c = DesktopThemeColors.current
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // One line per part, such as "Artist · tracks: 9"; an empty list leaves the column
            // empty.
            parts.forEach { p ->
                Text(
                    "${p.artist} · tracks: ${p.trackCount}",
                    color = c.textSecondary,
                    style = AppTypography.bodySmall,
                )
            }
        }
    }

    /** The lyrics part of the library doctor: the explanations, the finding and upgrading
     *  buttons with their progress, what the last run reported, and the flagged lyrics. */

    @Composable
    internal fun LyricsColumn(
        doctorState: LibraryDoctorState,
        canRead: Boolean,
        pathProvider: () -> Path?,
    ) {
        // busy, progress, searchError and sheet are collected here to drive the spinner, progress
        // text, error line and the lock on the flagged section.
        val colors = DesktopThemeColors.colors
        val busy by doctorState.monitor.loading.collectAsState()
        val progress by doctorState.monitor.results.collectAsState()
        val searchError by doctorState.monitor.error.collectAsState()
        val sheet by doctorState.writeGate.sheet.collectAsState()
        // Holds the text returned by the last find or upgrade run, shown under the buttons. Plain
        // remember keeps it across recompositions but not after the column leaves the composition.
        val heldQuery = remember { mutableStateOf<String?>(null) }
        // Jobs launched on this scope are cancelled when the column leaves the composition.
        val scope = rememberCoroutineScope()

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.sectionGap),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Finds the songs without lyrics. First it asks your server for each one, so " +
                    "a lyrics plugin there (such as nd-lyrics) can fetch word-by-word lyrics and " +
                    "save them itself. For the songs still without lyrics it looks them up on " +
                    "lrclib.net and, after your review, writes an .lrc file next to the song. " +
                    "The audio files are never changed.",
                color = colors.textPrimary,
                style = AppTypography.body,
            )
            Text(
                text = "Sends the title, artist, album and length of each song without lyrics to " +
                    "lrclib.net, one song at a time. Nothing else, and nothing is written " +
                    "without your review.",
                color = colors.textSecondary,
                style = AppTypography.caption,
            )
            Text(
                text = "Upgrade to Word-by-Word asks your server again for the songs that have " +
                    "only line-by-line lyrics, so a lyrics plugin there can fetch word-by-word " +
                    "lyrics and save them next to the song. Your .lrc files stay. It works when " +
                    "the plugin comes before .lrc in your server's LyricsPriority.",
                color = colors.textSecondary,
                style = AppTypography.caption,
            )

            // When canRead is true the buttons are shown. Otherwise a folder prompt appears only
            // if the store needs a music folder, and when neither holds the row is left out.
            if (canRead) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Tooltip(
                        "Sends the title, artist, album and length of each song without lyrics to " +
                            "lrclib.net, one song at a time. Nothing else, and nothing is written " +
                            "without your review.",
                    ) {
                        // The buttons get the State objects instead of plain values and read them
                        // themselves, so each reads the current value when it recomposes.
                        LyricsFindButton(
                            doctorState, scope, doctorState.monitor.loading.collectAsState(), doctorState.writeGate.sheet.collectAsState(), heldQuery,
                        )
                    }
                    Tooltip(
                        "Asks your server again for the songs that have only line-by-line lyrics, " +
                            "so a lyrics plugin there can fetch word-by-word lyrics and save " +
                            "them next to the song. Your .lrc files stay.",
                    ) {
                        LyricsUpgradeButton(
                            doctorState, scope, doctorState.monitor.loading.collectAsState(), doctorState.writeGate.sheet.collectAsState(), heldQuery,
                        )
                    }
                    // While the monitor reports loading, the row adds a spinner, the progress text
                    // from the collected results, and a Cancel that calls the monitor's cancel.
                    if (busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = colors.accent,
                            strokeWidth = 2.dp,
                        )
                        Text(
                            text = app.renlevo.desktop.librarydoctor.DoctorMessages.progressText(progress),
                            color = colors.textSecondary,
                            style = AppTypography.caption,
                        )
                        RenleVoButton(
                            text = "Cancel",
                            variant = ButtonVariant.SECONDARY,
                            onClick = doctorState.monitor::cancel,
                        )
                    }
                }
            } else if (doctorState.store.needsMusicFolder) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Choose your music folder to find missing lyrics.",
                        color = colors.textSecondary,
                        style = AppTypography.caption,
                    )
                    RenleVoButton(
                        text = "Choose Music Folder",
                        variant = ButtonVariant.SECONDARY,
                        onClick = { applyPickedRoot(pathProvider, doctorState) },
                    )
                }
            }

            // An error from the search wins over the held status line.
            searchError?.let { message -> WarnLine(message) }
                ?: heldQuery.value?.let { message ->
                    Text(
                        text = message,
                        color = colors.textSecondary,
                        style = AppTypography.caption,
                    )
                }
            // The flagged section is enabled only when files can be read, and it is locked while
            // the review sheet is busy.
            FlaggedLyricsSection(
                libraryDoctorState = doctorState,
                enabled = canRead,
                locked = sheet.isBusy,
            )
        }
    }

    /**
     * Fix-all action row for a check: buttons that open one review sheet for
     * all the fixes that are ready, and the progress of a running pass or its
     * last result. Informational checks show a note instead.
     */
    @Composable
    internal fun FixAllBar(
        libraryState: LibraryDoctorState,
        check: LibraryDoctorCheck,
        findings: List<LibraryDoctorFinding>,
        fixAvailable: Boolean,
    ) {
        // The fix-progress, cover-progress and sheet states are passed on as State objects, so the
        // buttons read them when they recompose.
        val colors = DesktopThemeColors.current
        val progressState = libraryState.syncer.fixProgress.collectAsState()
        val coverProgressState = libraryState.poller.progress.collectAsState()
        val busyState = libraryState.writeGate.sheet.collectAsState()
        val scope = rememberCoroutineScope()
        // Reset when the check changes.
        val resultState = remember(check) { mutableStateOf<String?>(null) }
        // Not keyed, so it survives a check change. It holds the job most recently launched by
        // either button of this bar, and both Cancel buttons read it.
        val activeJobState = remember { mutableStateOf<Job?>(null) }
        // An informational check with findings shows only this explanatory note and returns. With
        // no findings it falls through to the next condition, which also returns.
        if (check.isInformational && findings.isNotEmpty()) {
            Text(
                text = "Albums you have only part of: their track numbers have gaps because " +
                        "songs are not in your library. Listed for information, not counted as " +
                        "problems.",
                color = colors.textSecondary,
                style = AppTypography.Typography.bodySmall(),
            )
            return
        }
        // The bar is left out for duplicate imports, informational checks, an empty list, or when
        // no fix is available.
        if (
            check == LibraryDoctorCheck.DUPLICATE_IMPORTS ||
                check.isInformational ||
                findings.isEmpty() ||
                !fixAvailable
        ) return

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.small),
        ) {
            Tooltip(
                text = "Checks the files of every album listed here and opens one review sheet " +
                        "for all the fixes that are ready.",
            ) {
                FixAllButton(
                    resultState,
                    scope,
                    libraryState,
                    findings,
                    check,
                    progressState,
                    busyState,
                    activeJobState,
                )
            }
            // The cover lookup button appears only for the missing-cover check.
            if (check == LibraryDoctorCheck.MISSING_COVER) {
                Tooltip(
                    text = "Checks the files of every album listed here, looks up a cover on " +
                            "coverartarchive.org for each album that has none, and opens one " +
                            "review sheet for all of them.",
                ) {
                    FindCoversButton(
                        libraryState,
                        resultState,
                        scope,
                        findings,
                        check,
                        progressState,
                        coverProgressState,
                        busyState,
                        activeJobState,
                    )
                }
            }
            val progress = unwrapScanProgress(progressState)
            val coverProgress = unwrapFilterState(coverProgressState)
            // Fix progress is shown only when the running pass belongs to this check. A pass for
            // another check falls through to the cover progress, or to the last result label.
            if (progress != null && progress.check == check) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = colors.accentSolid,
                    strokeWidth = 2.dp,
                )
                Text(
                    text = "Checking files: ${progress.done} of ${progress.total}",
                    color = colors.textSecondary,
                    style = AppTypography.Typography.bodySmall(),
                )
                RenleVoButton(
                    text = "Cancel",
                    variant = ButtonVariant.SECONDARY,
                    onClick = { cancelJob(activeJobState) },
                )
            } else if (coverProgress != null) {
                // Cover lookup progress is shown whatever check is selected, as long as the poller
                // reports a value.
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = colors.accentSolid,
                    strokeWidth = 2.dp,
                )
                Text(
                    text = "Looking up covers online: ${coverProgress.done} of ${coverProgress.total}",
                    color = colors.textSecondary,
                    style = AppTypography.Typography.bodySmall(),
                )
                RenleVoButton(
                    text = "Cancel",
                    variant = ButtonVariant.SECONDARY,
                    onClick = { cancelPendingJob(activeJobState) },
                )
            } else {
                // When nothing is running, this shows the text the last run returned. It is null
                // before the first run ends, and again after remember(check) resets it.
                readLabel(resultState)?.let { label ->
                    Text(
                        text = label,
                        color = colors.textSecondary,
                        style = AppTypography.Typography.bodySmall(),
                    )
                }
            }

        }
    }

    // The findings pane's pieces, from LibraryDoctorScene.11.
    @Composable
    private fun renderCheckCard(
        libraryState: LibraryDoctorState,
        apiState: app.renlevo.android.api.librarydoctor.LibraryDoctorState,
        check: LibraryDoctorCheck,
        enrichmentEnabled: Boolean,
        coverArtEnabled: Boolean,
        modifier: Modifier,
    ) {
        // When the report is null, the elvis return leaves without drawing anything.
        LibraryDoctorActions.IssuesColumn(libraryState, apiState.report ?: return, check, enrichmentEnabled, coverArtEnabled, modifier)
    }

    @Composable
    private fun renderActionButton(
        label: String,
        count: Int?,
        color: Color,
        enabled: Boolean,
        onClick: () -> Unit,
        containerWidth: Int,
    ) {
        CheckRow(label, count, color, enabled, onClick, containerWidth)
    }

    private fun unwrapFindingSelection(state: State<ArtistImageState?>) = state.value

    @Composable
    private fun renderFixAllItem(
        libraryState: LibraryDoctorState,
        check: LibraryDoctorCheck,
        findings: List<LibraryDoctorFinding>,
        hasLastFm: Boolean,
        scope: LazyItemScope,
    ) {
        // hasLastFm is what FixAllBar receives as fixAvailable, so false hides the bar.
        FixAllBar(libraryState, check, findings, hasLastFm)
    }

    @Composable
    private fun renderIgnoredItem(
        ignoredCount: Int,
        libraryState: LibraryDoctorState,
        scope: LazyItemScope,
    ) {
        ignoredNote(ignoredCount, libraryState::openOptions)
    }

    /**
     * Keys a finding's item by its id, so item state follows the finding when the list changes.
     * Ids have to be unique within the list.
     */
    private fun findingKey(f: LibraryDoctorFinding) = f.id

    @Composable
    private fun renderSkippedHeading(
        colors: DesktopColors,
        scope: LazyItemScope,
    ) {
        Text(
            "Skipped",
            modifier = Modifier.padding(top = Dimens.spacingSmall),
            color = colors.textSecondary,
            style = AppTypography.sectionHeading,
        )
    }

    /**
     * The prefix keeps skipped keys apart from finding keys in the same lazy list, so a finding in
     * both lists does not give a duplicate key.
     */
    private fun skippedKey(f: LibraryDoctorFinding) = "skipped-${f.id}"

    // Fix-all bar and ignored note first, then the findings, then any skipped findings under a heading.
    internal fun renderFindingsList(
        findings: List<LibraryDoctorFinding>,
        skipped: List<LibraryDoctorFinding>,
        libraryState: LibraryDoctorState,
        check: LibraryDoctorCheck,
        hasLastFm: Boolean,
        ignoredCount: Int,
        focusedAlbumId: String?,
        coverArt: @Composable (String?, Modifier) -> Unit,
        onOpenAlbum: (String) -> Unit,
        onOpenRelease: (String) -> Unit,
        pickPath: () -> Path?,
        colors: DesktopColors,
        scope: LazyListScope,
    ) {
        // Not a composable: it adds items to the caller's LazyListScope, so it runs while the lazy
        // list's content is built. The fixed keys "fix-all", "ignored" and "skipped-heading" share
        // the key space with finding ids.
        scope.item(key = "fix-all") {
            renderFixAllItem(
                libraryState,
                check,
                findings,
                hasLastFm,
                this,
            )
        }
        // IgnoredNote-style content draws nothing when the count is zero or less, so this item may
        // be empty.
        scope.item(key = "ignored") { renderIgnoredItem(ignoredCount, libraryState, this) }
        // Each finding's card, marked where it holds the focused album.
        val findingRow = LazyFindingItems(findings, libraryState, focusedAlbumId, hasLastFm, coverArt, onOpenAlbum, onOpenRelease, pickPath)
        scope.items(findings.size, key = { findingKey(findings[it]) }) { index -> findingRow(this, index) }
        if (skipped.isNotEmpty()) {
            scope.item(key = "skipped-heading") {
                renderSkippedHeading(
                    colors,
                    this,
                )
            }
            // Skipped findings are drawn by FindingRowContent, built inside each item's lambda,
            // rather than by the finding row builder.
            scope.items(skipped.size, key = { skippedKey(skipped[it]) }) { index ->
                FindingRowContent(skipped, colors, libraryState)(this, index)
            }
        }
    }

    @Composable
    private fun renderFindingItemWrapper(
        libraryState: LibraryDoctorState,
        apiState: app.renlevo.android.api.librarydoctor.LibraryDoctorState,
        check: LibraryDoctorCheck,
        focusedAlbumId: String?,
        hasLastFm: Boolean,
        renderCover: @Composable (String, Modifier) -> Unit,
        onOpenAlbum: (String) -> Unit,
        onOpenLink: (String) -> Unit,
        pickPath: () -> Path?,
    ) {
        FindingsColumn(
            libraryState,
            apiState,
            check,
            focusedAlbumId,
            hasLastFm,
            renderCover,
            onOpenAlbum,
            onOpenLink,
            pickPath,
        )
    }

    @Composable
    private fun renderFindingItem(
        libraryState: LibraryDoctorState,
        apiState: app.renlevo.android.api.librarydoctor.LibraryDoctorState,
        check: LibraryDoctorCheck,
        focusedAlbumId: String?,
        hasLastFm: Boolean,
        renderCover: @Composable (String, Modifier) -> Unit,
        onOpenAlbum: (String) -> Unit,
        onOpenLink: (String) -> Unit,
        pickPath: () -> Path?,
    ) {
        FindingsColumn(
            libraryState,
            apiState,
            check,
            focusedAlbumId,
            hasLastFm,
            renderCover,
            onOpenAlbum,
            onOpenLink,
            pickPath,
        )
    }

    @Composable
    private fun renderIgnoreAction(
        ignoredCount: Int,
        onIgnore: () -> Unit,
    ) {
        // Forwards the count and callback to ignoredNote.
        ignoredNote(ignoredCount, onIgnore)
    }

    @Composable
    private fun renderIgnoreActionWrapper(
        ignoredCount: Int,
        onIgnore: () -> Unit,
    ) {
        // Forwards the count and callback to ignoredNote.
        ignoredNote(ignoredCount, onIgnore)
    }

    private fun unwrapIgnoredSet(state: State<Set<String>>) = state.value

    private fun unwrapFlagList(state: State<List<LyricsFlag>>) = state.value
}

// The lyrics column's two buttons, from LibraryDoctorActions.10.
private fun readFlag(state: State<Boolean>): Boolean = state.value

/**
 * Reads the current review sheet value out of its State.
 */
private fun readProgressState(state: State<LibraryDoctorController.Sheet>): LibraryDoctorController.Sheet = state.value

private fun readQuery(state: MutableState<String?>): String? = state.value

/**
 * Replaces the held status text; null clears the line under the lyrics buttons.
 */
private fun writeQuery(state: MutableState<String?>, text: String?) {
    state.value = text
}

/**
 * Clears the held message first, so old text is gone while the search runs. It then sets the
 * message to whatever findMissingLyrics returns, and a null result leaves the line blank.
 */
private fun launchLyricsSearch(scope: CoroutineScope, message: MutableState<String?>, doctor: LibraryDoctorState) {
    writeQuery(message, null)
    scope.launch { writeQuery(message, doctor.findMissingLyrics()) }
}

@Composable
private fun LyricsFindButton(doctor: LibraryDoctorState, scope: CoroutineScope, running: State<Boolean>, sheet: State<LibraryDoctorController.Sheet>, message: MutableState<String?>) {
    // The find button is enabled only when the monitor is not loading, the review sheet is not
    // busy, and stopCheck returns false.
    val enabled = !readFlag(running) &&
        !readProgressState(sheet).isBusy &&
        !doctor.stopCheck()
    RenleVoButton(
        "Find Missing Lyrics…",
        ButtonVariant.PRIMARY,
        onClick = { launchLyricsSearch(scope, message, doctor) },
        enabled = enabled,
    )
}

/**
 * Same steps as launchLyricsSearch, with upgradeLyrics supplying the final message.
 */
private fun launchLyricsUpgrade(scope: CoroutineScope, message: MutableState<String?>, doctor: LibraryDoctorState) {
    writeQuery(message, null)
    scope.launch { writeQuery(message, doctor.upgradeLyrics()) }
}

@Composable
private fun LyricsUpgradeButton(doctor: LibraryDoctorState, scope: CoroutineScope, running: State<Boolean>, sheet: State<LibraryDoctorController.Sheet>, message: MutableState<String?>) {
    // Uses the same enabling rule as the find button, so both lyrics buttons are enabled or
    // disabled together.
    val enabled = !readFlag(running) &&
        !readProgressState(sheet).isBusy &&
        !doctor.stopCheck()
    RenleVoButton(
        "Upgrade to Word-by-Word…",
        ButtonVariant.SECONDARY,
        onClick = { launchLyricsUpgrade(scope, message, doctor) },
        enabled = enabled,
    )
}

// Helpers of the Library Doctor scene: reading and writing small state slots, launching the fix and
// lookup jobs, and drawing the action buttons.

private fun readCheckState(state: State<LibraryDoctorController.Sheet>): LibraryDoctorController.Sheet = state.value

/**
 * The last result label of the fix-all bar; null means no label is drawn.
 */
private fun readLabel(state: MutableState<String?>): String? = state.value

private fun writeLabel(state: MutableState<String?>, label: String?) {
    state.value = label
}

// What the fix-all bar reads of its progress flows (from LibraryDoctorScene.11).
private fun unwrapScanProgress(state: State<LibraryDoctorChecker.FixAllProgress?>) = state.value

/**
 * Gives the cover lookup progress, or null when no lookup is reported.
 */
private fun unwrapFilterState(state: State<CoverArtRepository.AllProgress?>) = state.value

private fun readJob(state: MutableState<Job?>): Job? = state.value

/**
 * Stores the job that the Cancel buttons will act on.
 */
private fun writeJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

@Composable
private fun FixAllBarWithFlags(doctor: LibraryDoctorState, check: LibraryDoctorCheck, rows: List<LibraryDoctorFinding>, enabled: Boolean): Unit =
    LibraryDoctorScene.FixAllBar(doctor, check, rows, enabled)

@Composable
private fun FixAllBarRecomposedAlt(doctor: LibraryDoctorState, check: LibraryDoctorCheck, rows: List<LibraryDoctorFinding>, enabled: Boolean): Unit =
    LibraryDoctorScene.FixAllBar(doctor, check, rows, enabled)

// Clears the last message and runs the fix in the background; the job is kept so it can be cancelled.
private fun launchFixAll(scope: CoroutineScope, message: MutableState<String?>, doctor: LibraryDoctorState, rows: List<LibraryDoctorFinding>, check: LibraryDoctorCheck, job: MutableState<Job?>) {
    writeLabel(message, null)
    // The label is written only after fixAlbums returns. If cancellation ends fixAlbums with an
    // exception, the label stays cleared.
    writeJob(job, scope.launch { writeLabel(message, LibraryDoctorActions.fixAlbums(doctor, rows, check)) })
}

@Composable
private fun FixAllButton(message: MutableState<String?>, scope: CoroutineScope, doctor: LibraryDoctorState, rows: List<LibraryDoctorFinding>, check: LibraryDoctorCheck, fixProgress: State<LibraryDoctorChecker.FixAllProgress?>, sheet: State<LibraryDoctorController.Sheet>, job: MutableState<Job?>) {
    // Any running fix pass disables this button, even one for another check, because the progress
    // is not compared with check here. The spinner above does compare it.
    val enabled = unwrapScanProgress(fixProgress) == null &&
        !readCheckState(sheet).isBusy
    RenleVoButton(
        "Fix All…",
        ButtonVariant.PRIMARY,
        onClick = { launchFixAll(scope, message, doctor, rows, check, job) },
        enabled = enabled,
    )
}

// Clears the last message and looks for covers in the background; the job is kept so it can be cancelled.
private fun launchFindCovers(scope: CoroutineScope, message: MutableState<String?>, doctor: LibraryDoctorState, rows: List<LibraryDoctorFinding>, check: LibraryDoctorCheck, job: MutableState<Job?>) {
    writeLabel(message, null)
    // Same pattern as launchFixAll, with fixCovers supplying the result label.
    writeJob(job, scope.launch { writeLabel(message, LibraryDoctorActions.fixCovers(doctor, rows, check)) })
}

@Composable
private fun FindCoversButton(doctor: LibraryDoctorState, message: MutableState<String?>, scope: CoroutineScope, rows: List<LibraryDoctorFinding>, check: LibraryDoctorCheck, fixProgress: State<LibraryDoctorChecker.FixAllProgress?>, lookupProgress: State<CoverArtRepository.AllProgress?>, sheet: State<LibraryDoctorController.Sheet>, job: MutableState<Job?>) {
    // Adds two conditions to the Fix All rule: no cover lookup may be reported, and stopCheck must
    // return false.
    val enabled = unwrapScanProgress(fixProgress) == null &&
        unwrapFilterState(lookupProgress) == null &&
        !readCheckState(sheet).isBusy &&
        !doctor.stopCheck()
    RenleVoButton(
        "Find Covers Online…",
        ButtonVariant.SECONDARY,
        onClick = { launchFindCovers(scope, message, doctor, rows, check, job) },
        enabled = enabled,
    )
}

private fun cancelJob(state: MutableState<Job?>) {
    // Cancels whichever job the bar stored last, from either button. It does nothing when no job
    // was stored.
    readJob(state)?.cancel()
}

private fun cancelPendingJob(state: MutableState<Job?>) {
    // Reads the same job slot as cancelJob, so Cancel during a cover lookup stops the latest job
    // launched from this bar.
    readJob(state)?.cancel()
}

@Composable
private fun FixAllBarRecomposed(doctor: LibraryDoctorState, check: LibraryDoctorCheck, rows: List<LibraryDoctorFinding>, enabled: Boolean): Unit =
    LibraryDoctorScene.FixAllBar(doctor, check, rows, enabled)

/**
 * Stores the chosen path as the library root, and a null (cancelled) choice leaves the root as it
 * was, the same as applyPickedRoot.
 */
private fun exportPath(choosePath: () -> Path?, doctor: LibraryDoctorState) {
    choosePath()?.let { doctor.store.setRoot(it) }
}

@Composable
private fun CoverArtActionRecomposed(doctor: LibraryDoctorState, enabled: Boolean, onAction: () -> Path?): Unit =
    LibraryDoctorScene.LyricsColumn(doctor, enabled, onAction)

@Composable
private fun FindingCoverArt(coverArt: @Composable (String?, Modifier) -> Unit, finding: LibraryDoctorFinding): Unit =
    coverArt(finding.coverArtId, Modifier.fillMaxSize())

/**
 * Calls action with the value only when it is not null.
 */
private fun invokeIfNotNull(value: String?, action: (String) -> Unit) {
    value?.let(action)
}
