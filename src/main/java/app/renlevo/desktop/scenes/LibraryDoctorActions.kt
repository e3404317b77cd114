/*
 * Draws the Library Doctor's action pieces and runs its bulk repair jobs. The composables read
 * flows from LibraryDoctorState, such as fix runs, check states, cover lookups and the lyrics and
 * artist image counts. They hand button presses back to that state or to helpers that launch work.
 * fixAlbums and fixCovers both start from the checker's fixAll split into ready and left-out
 * albums, and turn each ready album's plan into file rows. Both then pass the ready and left-out
 * groups to the write gate's confirmation window. fixCovers also fetches an online cover for each
 * coverable album and replans with it, and check states are cleared only after the window has been
 * shown.
 */
package app.renlevo.desktop.scenes

import java.nio.file.Path
import app.renlevo.android.model.librarydoctor.LibraryDoctorVerdict
import app.renlevo.android.model.librarydoctor.LibraryDoctorPlanner
import app.renlevo.android.model.librarydoctor.LibraryDoctorAlbumPart
import app.renlevo.android.model.librarydoctor.AlbumKeyField
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import app.renlevo.android.model.librarydoctor.LibraryDoctorRelease
import app.renlevo.desktop.AppTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import app.renlevo.android.model.librarydoctor.LibraryDoctorOutcome
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.librarydoctor.LibraryFixRunner
import app.renlevo.desktop.onPress
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.CoverFinder
import app.renlevo.android.model.librarydoctor.CoverFixPlanner
import app.renlevo.android.model.librarydoctor.DoctorMessages
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorFixPlan
import app.renlevo.android.model.librarydoctor.LibraryDoctorRepair
import app.renlevo.android.model.librarydoctor.LibraryDoctorReport
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.librarydoctor.CoverArtRepository
import app.renlevo.desktop.librarydoctor.LibraryDoctorChecker
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.scenes.LibraryDoctorScene.CheckRow
import app.renlevo.desktop.scenes.LibraryDoctorScene.runCheck
import app.renlevo.desktop.scenes.LibraryDoctorScene.severityColor
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Holds no state of its own: every member is called with the state it acts on. VerifyRuns is a
 * member extension, so callers must bring this object into scope with
 * `with(LibraryDoctorActions)`.
 */
object LibraryDoctorActions {
    /**
     * A single candidate release: context line, track-count mismatch
     * warning, MusicBrainz open link, and the "Use This Release" button.
     */
    @Composable
    internal fun releaseRow(
        release: LibraryDoctorRelease,
        checked: LibraryDoctorChecker.Checked,
        onResolved: (String) -> Unit,
        onUse: () -> Unit
    ) {
        val colors = AppTheme.colors
        // Only the parts the release actually has are joined, always in the order date, country,
        // formats, track count. For example, country GB, formats CD and Vinyl, and 12 tracks give
        // "GB · CD, Vinyl · Tracks: 12". A release with none of them gives an empty second line.
        val context = buildList {
            release.date?.let { add(it) }
            release.country?.let { add(it) }
            release.formats.takeIf { it.isNotEmpty() }?.let { add(it.joinToString(", ")) }
            release.trackCount?.let { add("Tracks: $it") }
        }

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium)
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // An empty artist drops the separator, so the title stands alone instead of ending
                // in a dangling dot.
                Text(
                    text = if (release.artist.isEmpty()) release.title
                           else "${release.title} · ${release.artist}",
                    style = AppTypography.body.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.textPrimary
                )
                Text(
                    text = context.joinToString(" · "),
                    style = AppTypography.body,
                    color = colors.textSecondary
                )
                val trackCount = release.trackCount
                // Compares MusicBrainz's count with the tracks read from disk for this album. A
                // release listing 12 against 11 checked tracks shows the warning, and a release
                // without a count never shows it.
                if (trackCount != null && trackCount != checked.tracks.size) {
                    Text(
                        text = "MusicBrainz lists $trackCount tracks for this release; " +
                            "the album has ${checked.tracks.size} here.",
                        style = AppTypography.body,
                        color = colors.statusWarn
                    )
                }
            }
            // Passes the release id out instead of opening anything itself, so the caller decides
            // how the link is followed.
            Text(
                text = "Open on musicbrainz.org",
                style = AppTypography.body.copy(textDecoration = TextDecoration.Underline),
                color = colors.accentSolid,
                modifier = Modifier.onPress { onResolved(release.id) }
            )
            // onUse is handed through unchanged; which release it applies is bound by the caller.
            RenleVoButton(
                text = "Use This Release…",
                variant = ButtonVariant.SECONDARY,
                onClick = onUse
            )
        }
    }

    @Composable
    internal fun LibraryDoctorState.VerifyRuns() {
        val colors = DesktopThemeColors.current
        // Recomposes whenever the runner publishes a new run list. With no runs, nothing is drawn,
        // not even the card background.
        val runs = processor.runs.collectAsState().value
        if (runs.isEmpty()) return
        // Shows the first four runs as rows; any further runs are summarized in one line.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AppShapes.corner))
                .background(colors.elevated)
                .padding(Dimens.spacingMedium),
            verticalArrangement = Arrangement.spacedBy(Dimens.spacingMedium),
        ) {
            runs.take(4).forEach { run ->
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium),
                ) {
                    RunIcon(run)
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            text = LibraryFixRunner.title(run),
                            color = colors.textPrimary,
                            style = AppTypography.bodyMedium,
                        )
                        Text(
                            text = LibraryFixRunner.detailText(run),
                            color = colors.textSecondary,
                            style = AppTypography.labelSmall,
                        )
                    }
                    // A run counts as stale in two cases. The first is a Done run whose
                    // verification says the album was not scanned yet; the second is a run that
                    // finished as ScanDone with scanned = false. Because && binds tighter than ||,
                    // the first two tests form one case together.
                    val isStale = run.state is LibraryFixRunner.RunProgress.Done &&
                        run.state.verification == LibraryDoctorOutcome.NotScannedYet ||
                        run.state == LibraryFixRunner.RunProgress.ScanDone(scanned = false)
                    if (isStale) {
                        // The lambda is kept across recompositions for the same state and run, so
                        // the button keeps one callback. A changed run value gives a new lambda
                        // that retries that run's id.
                        val verifyAgain = remember(this, run) {
                            { processor.retry(run.id) }
                        }
                        RenleVoButton(
                            text = "Verify Again",
                            variant = ButtonVariant.SECONDARY,
                            onClick = verifyAgain,
                        )
                    }
                    // The hide control appears only while the run's state reports isActive.
                    // Pressing it dismisses the run by its id through the runner.
                    if (run.state.isActive) {
                        Tooltip("Hide") {
                            Icon(
                                Icons.Rounded.Close,
                                contentDescription = "Hide",
                                modifier = Modifier
                                    .size(24.dp)
                                    .clip(CircleShape)
                                    .background(colors.border)
                                    .onPress { processor.dismiss(run.id) },
                                tint = colors.textPrimary,
                            )
                        }
                    }
                }
            }
            // With six runs, the last two are not drawn as rows. The line reads "More albums
            // written: 2." and then counts how many of those two are still in the Waiting state.
            if (runs.size > 4) {
                val more = runs.drop(4)
                val stillScanning = more.count { run ->
                    run.state == LibraryFixRunner.RunProgress.Waiting
                }
                Text(
                    text = "More albums written: " + more.size + ". " +
                        "Still waiting for the scan: " + stillScanning + ".",
                    color = colors.textSecondary,
                    style = AppTypography.labelSmall,
                )
            }
        }
    }


    // ────────── Issues column ──────────

    /**
     * Lists one row per library check, followed by the lyrics and artist image rows. Row counts
     * are coloured muted while unknown, as a warning when issues exist and as success otherwise.
     */
    @Composable
    internal fun IssuesColumn(
        state: LibraryDoctorState,
        doctor: LibraryDoctorReport,
        selectedCheck: LibraryDoctorCheck,
        lyricsSelected: Boolean,
        artistImagesSelected: Boolean,
        modifier: Modifier,
    ) {
        // Each of these four flows feeds part of the list, so a change in any of them recomposes
        // the whole column.
        val lyricsIssueCount by state.monitor.count.collectAsState()
        val artistImageScan by state.worker.result.collectAsState()
        val ignoredArtistImages by state.worker.ignoredIds.collectAsState()
        val lyricsFlags by state.catalogue.flags.collectAsState()
        Column(
            modifier = modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val findings = doctor.findings
            // Rows follow the enum's declaration order, and a check with no findings still gets a
            // row, with count 0.
            LibraryDoctorCheck.entries.forEach { check ->
                val count = findings.count { it.check == check }
                // The lyrics and artist image rows take the selection over the checks. While
                // either is open, no check row is highlighted, even though selectedCheck still
                // holds a value.
                val isSelected = selectedCheck == check && !lyricsSelected && !artistImagesSelected
                // Clicking hands the check to runCheck with the shared state, rather than only
                // changing the selection.
                CheckRow(
                    title = check.title,
                    count = count,
                    indicatorColor = severityColor(check, count),
                    selected = isSelected,
                    onClick = { runCheck(state, check) },
                )
            }
            Spacer(Modifier.height(Dimens.spaceMd))
            // Copied to a local because a delegated property cannot be smart-cast in the when
            // below. Null means the lyrics count is not known yet, and it colours the row muted.
            val lyricsCount = lyricsIssueCount
            // The badge shows the number of lyrics flags, which is kept apart from the issue
            // count.
            CheckRow(
                title = "Lyrics",
                count = lyricsCount,
                indicatorColor = when {
                    lyricsCount == null -> DesktopThemeColors.getColors().muted
                    lyricsCount > 0 -> DesktopThemeColors.getColors().warning
                    else -> DesktopThemeColors.getColors().success
                },
                selected = lyricsSelected,
                onClick = state::selectLyrics,
                badgeCount = lyricsFlags.size,
            )
            // The worker combines its last scan with the ignored ids. A null count keeps the row
            // muted, as with lyrics, and 0 marks it as success.
            val artistImageCount = state.worker.countUnmatched(artistImageScan, ignoredArtistImages)
            CheckRow(
                title = "Artist images",
                count = artistImageCount,
                indicatorColor = when {
                    artistImageCount == null -> DesktopThemeColors.getColors().muted
                    artistImageCount > 0 -> DesktopThemeColors.getColors().warning
                    else -> DesktopThemeColors.getColors().success
                },
                selected = artistImagesSelected,
                onClick = state::selectArtistImages,
            )
        }
    }

  /**
   * Fix all of the selected albums from the search screen.
   * Returns an error message to show, or null otherwise.
   */
  suspend fun fixAlbums(
    doctor: LibraryDoctorState,
    findings: List<LibraryDoctorFinding>,
    check: LibraryDoctorCheck,
  ): String? {
    // Without a source, nothing is checked and null is returned, so the caller shows no message.
    val repo = doctor.createSource() ?: return null
    val checker = doctor.syncer
    // 'fixAll' checks the selected albums and splits them into ready and left-out ones.
    val result = checker.fixAll(findings, check, repo)
    // Stops here if the caller's coroutine was cancelled while fixAll ran, before any window opens
    // or any state changes.
    currentCoroutineContext().ensureActive()
    // Made mutable because ready albums whose rows come out empty are appended to it below.
    val leftOut = result.leftOut
      .map { LibraryDoctorController.LeftOut(it.id, it.title, it.reason) }
      .toMutableList()
    val ready = mutableListOf<Pair<LibraryDoctorFinding, List<LibraryDoctorController.Row>>>()
    for (one in result.ready) {
      // rowsForPlan maps the plan onto the album's file paths under its root. An empty list means
      // none of the planned files could be matched.
      val files = LibraryDoctorController.rowsForPlan(one.checked.plan, one.checked.filePaths, one.checked.root)
      if (files.isEmpty()) {
        // Its files could not be found again: the album is left out of the fix.
        leftOut.add(
          LibraryDoctorController.LeftOut(
            one.finding.id,
            LibraryDoctorChecker.formatTitle(one.finding),
            "Its files could not be found again for the fix. Check its files on its card.",
          ),
        )
      } else {
        ready.add(one.finding to files)
      }
    }
    // Example: three albums are selected, fixAll leaves one out, and one of the two ready ones has
    // no rows. One album is queued, the window shows it beside two left-out ones, and only that
    // album's check state is removed. When every album ends up left out, no window opens and this
    // text is returned instead.
    if (ready.isEmpty()) return "No album of this check has a fix ready. Each card says why."
    // The confirmation window shows the ready fixes next to the left-out ones.
    doctor.writeGate.showFindingGroups(ready, leftOut, check)
    // Only the findings queued in ready lose their check state here; the ones just moved to
    // leftOut keep theirs. This only happens once the window has been shown, because the early
    // return keeps all states.
    for ((finding, _) in ready) checker.removeState(finding)
    return null
  }

  /**
   * Fix the covers of the selected albums from the search screen. One window with the
   * cover proposals appears at the end.
   * Returns an error message to show, or null otherwise.
   */
  /** The Fix All bar's two jobs under the names [LoadCheckSummary] and [LoadOptionsSummary] call: Fix All… and Find Covers Online…. */
  suspend fun checkSummary(doctor: LibraryDoctorState, findings: List<LibraryDoctorFinding>, check: LibraryDoctorCheck): String? =
    fixAlbums(doctor, findings, check)

  /**
   * Like checkSummary, it forwards its arguments unchanged, here to fixCovers.
   */
  suspend fun optionsSummary(doctor: LibraryDoctorState, findings: List<LibraryDoctorFinding>, check: LibraryDoctorCheck): String? =
    fixCovers(doctor, findings, check)

  suspend fun fixCovers(
    doctor: LibraryDoctorState,
    findings: List<LibraryDoctorFinding>,
    check: LibraryDoctorCheck,
  ): String? {
    // As in fixAlbums, a missing source ends the job with null and no message.
    val repo = doctor.createSource() ?: return null
    val checker = doctor.syncer
    // 'fixAll' checks the selected albums and splits them into ready and left-out ones.
    val result = checker.fixAll(findings, check, repo)
    currentCoroutineContext().ensureActive()
    // Kept mutable so entries can be replaced per finding as later lookups fail or succeed.
    val leftOut = result.leftOut
      .map { LibraryDoctorController.LeftOut(it.id, it.title, it.reason) }
      .toMutableList()
    // fixable holds the album-and-rows pairs for the window. dropped collects the findings queued
    // there, and their check states are removed at the end.
    val fixable = mutableListOf<Pair<LibraryDoctorFinding, List<LibraryDoctorController.Row>>>()
    val dropped = mutableListOf<LibraryDoctorFinding>()
    for (one in result.ready) {
      // Albums whose existing plan is already ready are queued before any cover is looked up.
      addFixableFinding(leftOut, fixable, dropped, one.finding, one.checked.plan, one.checked)
    }
    // Only checked albums whose cover is fixable have their online cover fetched.
    val pairs = ArrayList<Pair<LibraryDoctorFinding, LibraryDoctorChecker.Checked>>()
    // Walks all the passed findings, not just the ready ones, and takes only those whose current
    // check state is Done. Albums that are still checking, failed, or unchecked are skipped.
    for (finding in findings) {
      val checked = (checker.stateOf(finding) as? LibraryDoctorChecker.CheckState.Done)?.checked ?: continue
      // isCoverFixable decides, from the check, the disk reading and the plan, whether a fetched
      // cover could be applied.
      if (CoverFinder.isCoverFixable(check, checked.disk, checked.plan)) pairs.add(finding to checked)
    }
    // Published before the loop. With no coverable albums it reads 0 of 0 and is cleared straight
    // away by the finally block.
    doctor.poller.setProgress(CoverArtRepository.AllProgress(0, pairs.size))
    try {
      for ((index, pair) in pairs.withIndex()) {
        // Checked once per album, so a cancellation between lookups stops any further fetches.
        currentCoroutineContext().ensureActive()
        val finding = pair.first
        val checked = pair.second
        // The index counts albums already finished. For three albums the bar goes 0, 1, 2 of 3 and
        // is then cleared without reaching 3.
        doctor.poller.setProgress(CoverArtRepository.AllProgress(index, pairs.size))
        // The returned state decides which group the album joins. A Searching result leaves it
        // wherever the first pass put it.
        val lookup = doctor.poller.fetchCover(finding, checked.files)
        when (lookup) {
          is CoverArtRepository.LookupState.Found -> {
            // The plan is rebuilt with the found cover, so its status reflects the repair that
            // this cover would allow.
            val plan = CoverFixPlanner.plan(
              LibraryDoctorRepair,
              finding,
              checked.tracks,
              checked.files,
              checked.disk,
              lookup.cover,
              checked.folderListings,
            )
            // A ReportOnly plan keeps the album left out, with the planner's reason turned into
            // text by DoctorMessages.
            when (val status = plan.status) {
              LibraryDoctorFixPlan.FixStatus.Ready -> {
                addFixableFinding(leftOut, fixable, dropped, finding, plan, checked)
                // The stored lookup result for this album is removed once its repair is queued.
                doctor.poller.removeResult(finding)
              }
              is LibraryDoctorFixPlan.FixStatus.ReportOnly ->
                upsertFinding(leftOut, finding, DoctorMessages.noFixReason(status.reason))
            }
          }
          CoverArtRepository.LookupState.NotFound ->
            upsertFinding(leftOut, finding, "No cover was found online for this album.")
          is CoverArtRepository.LookupState.Failed -> upsertFinding(leftOut, finding, lookup.message)
          CoverArtRepository.LookupState.Searching -> Unit
        }
      }
    } finally {
      // The progress is cleared also when the loop fails or is cancelled.
      doctor.poller.setProgress(null)
    }
    // Catches a cancellation during the last lookup after the progress is cleared and before the
    // window opens.
    currentCoroutineContext().ensureActive()
    // This message is returned only when no album was queued, either from the first pass or from a
    // found cover.
    if (fixable.isEmpty()) return "No cover was found online for any of these albums. Each card says why."
    // The cover window shows the fixable ones next to the left-out ones.
    doctor.writeGate.showFindingGroups(fixable, leftOut, check)
    // Check states are removed only for the findings queued in this run, and only after the window
    // is shown.
    for (finding in dropped) checker.removeState(finding)
    return null
  }

  // True when the entry belongs to this finding.
  private fun matchesFinding(finding: LibraryDoctorFinding, entry: LibraryDoctorController.LeftOut): Boolean = entry.id == finding.id

  // Replaces this finding's entry with one that carries the given reason.
  private fun upsertFinding(leftOut: MutableList<LibraryDoctorController.LeftOut>, finding: LibraryDoctorFinding, reason: String) {
      // Removing first keeps at most one left-out entry per finding id, so a later reason replaces
      // an earlier one. For example, a fixAll reason followed by a NotFound lookup leaves only the
      // NotFound text.
      leftOut.removeAll { matchesFinding(finding, it) }
      leftOut += LibraryDoctorController.LeftOut(id = finding.id, title = LibraryDoctorChecker.formatTitle(finding), reason = reason)
  }

  // True when the entry belongs to this finding.
  private fun sameFinding(finding: LibraryDoctorFinding, entry: LibraryDoctorController.LeftOut): Boolean = entry.id == finding.id

  // Queues the finding for fixing with the rows found for its plan; without any rows it stays left out with a reason.
  private fun addFixableFinding(leftOut: MutableList<LibraryDoctorController.LeftOut>, fixes: MutableList<Pair<LibraryDoctorFinding, List<LibraryDoctorController.Row>>>, fixable: MutableList<LibraryDoctorFinding>, finding: LibraryDoctorFinding, plan: LibraryDoctorFixPlan, checked: LibraryDoctorChecker.Checked) {
      // The third list receives the finding itself; fixCovers passes its dropped list in that
      // place.
      val findFiles = LibraryDoctorController.rowsForPlan(plan, checked.filePaths, checked.root)
      if (findFiles.isEmpty()) {
          upsertFinding(leftOut, finding, "Its files could not be found again for the fix. Check its files on its card.")
      } else {
          // A finding that is queued for repair must not also show as left out, so any earlier
          // entry for it is removed.
          leftOut.removeAll { sameFinding(finding, it) }
          fixes += finding to findFiles
          fixable += finding
      }
  }

 @Composable
 internal fun renderKeyFieldTable(albums: List<LibraryDoctorAlbumPart>, mismatch: Set<AlbumKeyField>) {
     val colors = DesktopThemeColors.current()

     // Mismatched fields and fields set on any album; the artist id only when it is mismatched.
     val keyFieldsToShow = AlbumKeyField.entries.filter { field ->
         mismatch.contains(field) || albums.any { it.valueOf(field) != null }
     }.filter { field ->
         if (field == AlbumKeyField.ARTIST_ID) mismatch.contains(AlbumKeyField.ARTIST_ID) else true
     }

     // Built as columns, not rows: a label column, then one column per album, each with the same 6
     // dp spacing. Cells line up across columns only by their position, and the row scrolls
     // sideways when the albums overflow.
     Row(
         horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.d()),
         verticalAlignment = Alignment.Top,
         modifier = Modifier
             .horizontalScroll(rememberScrollState())
             .padding(vertical = 2.dp)
     ) {
         Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
             Text(
                 text = "Album field",
                 color = colors.textSecondary,
                 style = AppTypography.Typography.h(),
             )
             Text(
                 text = "Album artist",
                 color = colors.textPrimary,
                 style = AppTypography.Typography.h().copy(fontWeight = FontWeight.SemiBold),
             )
             // Labels follow the same filtered order as the values below, which keeps each label
             // level with its values.
             keyFieldsToShow.forEach { field ->
                 Text(
                     text = field.title,
                     color = colors.textPrimary,
                     style = AppTypography.Typography.h().copy(fontWeight = FontWeight.SemiBold),
                 )
             }
         }

         // Album numbers start at 1 for display, so two parts are headed "Album 1" and "Album 2".
         albums.forEachIndexed { index, album ->
             Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                 Text(
                     text = "Album ${index + 1} (tracks: ${album.trackCount})",
                     color = colors.textSecondary,
                     style = AppTypography.Typography.h(),
                 )
                 Text(
                     text = album.artist,
                     color = colors.textPrimary,
                     style = AppTypography.Typography.h(),
                 )
                 keyFieldsToShow.forEach { field ->
                     val value = album.valueOf(field)
                     // A missing value reads "none"; a set one is shortened by abbreviateAlbumId
                     // according to its field.
                     val displayValue = value?.let { DoctorMessages.instance.abbreviateAlbumId(it, field) } ?: "none"
                     // Mismatched fields get a tinted chip in the destructive colour. Every
                     // album's cell in that row gets it, not only the one that differs.
                     if (mismatch.contains(field)) {
                         Text(
                             text = displayValue,
                             color = colors.destructive,
                             style = AppTypography.Typography.h().copy(fontWeight = FontWeight.SemiBold),
                             modifier = Modifier
                                 .clip(RoundedCornerShape(4.dp))
                                 .background(color = colors.destructive.copy(alpha = 0.12f))
                                 .padding(horizontal = 4.dp, vertical = 0.dp)
                         )
                     } else {
                         Text(
                             text = displayValue,
                             color = colors.textPrimary,
                             style = AppTypography.Typography.h(),
                         )
                     }
                 }
             }
         }
     }
 }

    /**
     * Renders the per-finding drill-down: the Check Files run and its
     * [LibraryDoctorChecker.CheckedFinding], the "Review Fix…" button, the
     * cover lookup, and the notes for a failed check or cover lookup.
     *
     * Check Files and the duplicate section need [hasMusicFolder]; without it a
     * writable library only offers to choose the music folder.
     */
    @Composable
    internal fun filesSection(
        doctorState: LibraryDoctorState,
        finding: LibraryDoctorFinding,
        hasMusicFolder: Boolean,
        onMessage: (String) -> Unit,
        pickMusicFolder: () -> Path?,
    )
    {
        val colors = DesktopThemeColors.getColors()
        // The check state is looked up in the syncer's map by finding id. Null means the album has
        // never been checked: the result part is hidden and the button reads "Check Files".
        val checkState = doctorState.syncer.states.collectAsState().value[finding.id]
        val scope = rememberCoroutineScope()
        val coverState = doctorState.poller.results.collectAsState().value[finding.id]
        // Keyed by finding id, so a note left from another album is dropped when the finding
        // changes. When set, it takes precedence over the lookup state below.
        val coverNote = remember(finding.id) { mutableStateOf<String?>(null) }
        Column(verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium()), horizontalAlignment = Alignment.Start) {
            when (checkState) {
                LibraryDoctorChecker.CheckState.Checking ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium()),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            strokeWidth = 2.dp,
                            color = colors.accentSolid,
                        )
                        Text(
                            "Reading the files…",
                            style = AppTypography.body(),
                            color = colors.textSecondary,
                        )
                    }

                is LibraryDoctorChecker.CheckState.Failed -> LibraryDoctorScene.WarnLine(checkState.message)
                is LibraryDoctorChecker.CheckState.Done ->
                {
                    CheckedView(finding, checkState.checked)
                    // The duplicates section appears only for duplicate-import findings with a
                    // music folder. Its dismiss callback is remembered per state and finding.
                    if (finding.check == LibraryDoctorCheck.DUPLICATE_IMPORTS && hasMusicFolder)
                    {
                        LibraryDoctorDuplicatesSection(finding, checkState.checked, doctorState.writeGate, remember(doctorState, finding) {
                            { dismissFinding(doctorState, finding) }
                        })
                    }

                    // A failed or not-found cover lookup is shown inline.
                    val note = coverNote.value ?: when (coverState) {
                        CoverArtRepository.LookupState.NotFound -> "No cover was found online for this album."
                        is CoverArtRepository.LookupState.Failed -> coverState.message
                        else -> null
                    }
                    if (note != null) {
                        Text(
                            note,
                            style = AppTypography.body(),
                            color = colors.statusWarn,
                        )
                    }
                    // The MusicBrainz release choice is offered only when the disk reading
                    // confirms the problem and the planner sees a split album or a compilation.
                    if (checkState.checked.disk.verdict == LibraryDoctorVerdict.CONFIRMED &&
                        LibraryDoctorPlanner.isSplitOrCompilation(finding)
                    ) {
                        MusicBrainzSection(doctorState, finding, checkState.checked, onMessage)
                    }
                }

                // With no check state yet, only the button row below is drawn.
                null -> Unit
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium()),
            ) {
                // Informational checks get no repair controls at all, but the skip button at the
                // end still appears.
                if (!finding.check.isInformational && hasMusicFolder) {
                    val checkLabel =
                        if (checkState == null) {
                            "Check Files"
                        } else {
                            "Check Files Again"
                        }
                    // Disabled only while this album's check is running, so a failed or finished
                    // check can be started again.
                    val checkEnabled = checkState != LibraryDoctorChecker.CheckState.Checking
                    // Runs in the scope from rememberCoroutineScope, so the launched work is
                    // cancelled when this section leaves the composition.
                    val onCheck: () -> Unit =
                        remember(scope, doctorState, finding) {
                            { launchFindingAction(scope, doctorState, finding) }
                        }
                    RenleVoButton(
                        text = checkLabel,
                        onClick = onCheck,
                        variant = ButtonVariant.SECONDARY,
                        enabled = checkEnabled,
                    )
                    val checked = (checkState as? LibraryDoctorChecker.CheckState.Done)?.checked
                    // Review Fix appears only for a Done check whose plan is Ready; any other
                    // status shows no button.
                    if (checked != null &&
                        checked.plan.status == LibraryDoctorFixPlan.FixStatus.Ready
                    ) {
                        val onReviewFix: () -> Unit =
                            remember(checked, doctorState, finding) {
                                { applyFixSelection(checked, doctorState, finding) }
                            }
                        RenleVoButton(
                            text = "Review Fix…",
                            onClick = onReviewFix,
                            variant = ButtonVariant.PRIMARY,
                        )
                    }
                    // The cover button appears for a Done check when CoverFinder judges the cover
                    // fixable for this finding's own check.
                    if (checked != null &&
                        CoverFinder.isCoverFixable(finding.check, checked.disk, checked.plan)
                    ) {
                        Tooltip(
                            "Looks this album's cover up on coverartarchive.org, by its MusicBrainz release or by its name and artist on musicbrainz.org. Nothing is written without your review.",
                        ) {
                            renderFindCoverButton(
                                coverState,
                                coverNote,
                                scope,
                                doctorState,
                                finding,
                                checked,
                            )
                        }
                        // The spinner shows while the poller's stored result for this album is
                        // Searching.
                        if (coverState == CoverArtRepository.LookupState.Searching) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(14.dp),
                                strokeWidth = 2.dp,
                                color = colors.accentSolid,
                            )
                        }
                    }
                } else if (!finding.check.isInformational && doctorState.store.isWritable()) {
                    // With no music folder but a writable store, a disabled Review Fix appears
                    // next to the folder picker, to show what is missing.
                    RenleVoButton(
                        text = "Review Fix…",
                        onClick = {
                        },
                        variant = ButtonVariant.SECONDARY,
                        enabled = false,
                    )
                    Text(
                        "Choose your music folder to fix this album.",
                        style = AppTypography.body(),
                        color = colors.textSecondary,
                    )
                    // The lambda is remembered per picker and state; applyPickedRoot receives the
                    // picker itself, not a chosen path.
                    RenleVoButton(
                        text = "Choose Music Folder",
                        onClick = remember(pickMusicFolder, doctorState) { { applyPickedRoot(pickMusicFolder, doctorState) } },
                        variant = ButtonVariant.SECONDARY,
                    )
                }
                // Pushes the skip button to the row's end in every branch.
                Spacer(Modifier.weight(1f))
                Tooltip("Leave this album out of the count until you undo it.") {
                    renderSkipButton(doctorState, finding)
                }
            }
        }
    }
}
