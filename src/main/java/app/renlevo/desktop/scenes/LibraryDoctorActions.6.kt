package app.renlevo.desktop.scenes

import app.renlevo.android.model.librarydoctor.CoverFinder
import app.renlevo.android.model.librarydoctor.CoverFixPlanner
import app.renlevo.android.model.librarydoctor.DoctorMessages
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorFixPlan
import app.renlevo.android.model.librarydoctor.LibraryDoctorRepair
import app.renlevo.desktop.librarydoctor.CoverArtRepository
import app.renlevo.desktop.librarydoctor.LibraryDoctorChecker
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object LibraryDoctorActions {
  /**
   * Fix all of the selected albums from the search screen.
   * Returns an error message to show, or null otherwise.
   */
  suspend fun fixAlbums(
    doctor: LibraryDoctorState,
    findings: List<LibraryDoctorFinding>,
    check: LibraryDoctorCheck,
  ): String? {
    val repo = doctor.createSource() ?: return null
    val checker = doctor.syncer
    // 'fixAll' checks the selected albums and splits them into ready and left-out ones.
    val result = checker.fixAll(findings, check, repo)
    // A cancel during fixAll stops here, before any window opens or state is removed.
    currentCoroutineContext().ensureActive()
    val leftOut = result.leftOut
      .map { LibraryDoctorController.LeftOut(it.findingId, it.title, it.reason) }
      .toMutableList()
    val ready = mutableListOf<Pair<LibraryDoctorFinding, List<java.io.File>>>()
    for (one in result.ready) {
      val files = LibraryDoctorController.planFiles(one.checked.plan, one.checked.filePaths, one.checked.root)
      if (files.isEmpty()) {
        // Its files could not be found again: the album is left out of the fix.
        leftOut.add(
          LibraryDoctorController.LeftOut(
            one.finding.id,
            LibraryDoctorChecker.titleOf(one.finding),
            "Its files could not be found again for the fix. Check its files on its card.",
          ),
        )
      } else {
        ready.add(one.finding to files)
      }
    }
    // With nothing ready, no window opens and no check state is removed.
    if (ready.isEmpty()) return "No album of this check has a fix ready. Each card says why."
    // The confirmation window shows the ready fixes next to the left-out ones.
    doctor.writeGate.showFindings(ready, leftOut, check)
    // Every finding of result.ready loses its check state here, including the ones just moved to
    // leftOut. This only happens once the window has been shown, because the early return keeps
    // all states.
    for (one in result.ready) checker.removeState(one.finding)
    return null
  }

  /**
   * Fix the covers of the selected albums from the search screen. One window with the
   * cover proposals appears at the end.
   * Returns an error message to show, or null otherwise.
   */
  suspend fun fixCovers(
    doctor: LibraryDoctorState,
    findings: List<LibraryDoctorFinding>,
    check: LibraryDoctorCheck,
  ): String? {
    val repo = doctor.createSource() ?: return null
    val checker = doctor.syncer
    // 'fixAll' checks the selected albums and splits them into ready and left-out ones.
    val result = checker.fixAll(findings, check, repo)
    currentCoroutineContext().ensureActive()
    val leftOut = result.leftOut
      .map { LibraryDoctorController.LeftOut(it.findingId, it.title, it.reason) }
      .toMutableList()
    val fixable = mutableListOf<Pair<LibraryDoctorFinding, LibraryDoctorFixPlan>>()
    val dropped = mutableListOf<LibraryDoctorFinding>()
    for (one in result.ready) {
      addFixableFinding(leftOut, fixable, dropped, one.finding, one.checked.plan, one.checked)
    }
    // Only checked albums whose cover is fixable have their online cover fetched.
    val pairs = ArrayList<Pair<LibraryDoctorFinding, LibraryDoctorChecker.Checked>>()
    for (finding in findings) {
      // This goes over all given findings, not only result.ready. Findings whose state is not Done
      // are skipped.
      val checked = (checker.stateOf(finding) as? LibraryDoctorChecker.CheckState.Done)?.checked ?: continue
      if (CoverFinder.isCoverFixable(check, checked.disk, checked.plan)) pairs.add(finding to checked)
    }
    doctor.poller.setProgress(CoverArtRepository.AllProgress(0, pairs.size))
    try {
      for ((index, pair) in pairs.withIndex()) {
        // Cancellation is checked before each online fetch, so a cancel skips the remaining
        // lookups.
        currentCoroutineContext().ensureActive()
        val finding = pair.first
        val checked = pair.second
        // Progress counts albums already handled. With 3 albums it shows 0/3, 1/3 and 2/3 before
        // it is cleared.
        doctor.poller.setProgress(CoverArtRepository.AllProgress(index, pairs.size))
        val lookup = doctor.poller.fetchCover(finding, checked.files)
        when (lookup) {
          is CoverArtRepository.LookupState.Found -> {
            val plan = CoverFixPlanner.plan(
              LibraryDoctorRepair,
              finding,
              checked.tracks,
              checked.files,
              checked.disk,
              lookup.cover,
              checked.folderListings,
            )
            when (val status = plan.status) {
              LibraryDoctorFixPlan.FixStatus.Ready -> {
                addFixableFinding(leftOut, fixable, dropped, finding, plan, checked)
                // Only a cover whose plan is Ready has its poller result removed. Report-only,
                // not-found and failed lookups keep theirs.
                doctor.poller.removeResult(finding)
              }
              is LibraryDoctorFixPlan.FixStatus.ReportOnly ->
                upsertFinding(leftOut, finding, DoctorMessages.serverErrorText(status.reason))
            }
          }
          CoverArtRepository.LookupState.NotFound ->
            upsertFinding(leftOut, finding, "No cover was found online for this album.")
          is CoverArtRepository.LookupState.Failed -> upsertFinding(leftOut, finding, lookup.message)
          // A lookup still searching adds the album neither to fixable nor to leftOut.
          CoverArtRepository.LookupState.Searching -> Unit
        }
      }
    } finally {
      // The progress is cleared also when the loop fails or is cancelled.
      doctor.poller.setProgress(null)
    }
    // A cancel during the last fetch stops here, before the cover window opens.
    currentCoroutineContext().ensureActive()
    if (fixable.isEmpty()) return "No cover was found online for any of these albums. Each card says why."
    // The cover window shows the fixable ones next to the left-out ones.
    doctor.writeGate.showFindings(fixable, leftOut, check)
    // Only findings that addFixableFinding put in dropped lose their check state, and only after
    // the window is shown.
    for (finding in dropped) checker.removeState(finding)
    return null
  }

}
