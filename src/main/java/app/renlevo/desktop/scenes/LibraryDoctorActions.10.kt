package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import app.renlevo.android.api.librarydoctor.LibraryDoctorLyricsProgress
import app.renlevo.android.model.librarydoctor.LibraryDoctorFixPlan
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.desktop.scenes.CoverFixState
import app.renlevo.desktop.librarydoctor.CoverLookup
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Helpers of the Library Doctor scene: reading and writing small state slots, launching the fix and
// lookup jobs, and drawing the action buttons.

private fun readCheckState(state: State<LibraryDoctorController.Sheet>): LibraryDoctorController.Sheet = state.value

private fun readLabel(state: MutableState<String?>): String? = state.value

private fun writeLabel(state: MutableState<String?>, label: String?) {
    state.value = label
}

private fun readJob(state: MutableState<Job?>): Job? = state.value

private fun writeJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

@Composable
private fun FixAllBarWithFlags(doctor: LibraryDoctorState, check: LibraryDoctorCheck, rows: List<LibraryDoctorController.Row>, enabled: Boolean): Unit =
    FixAllBar(doctor, check, rows, enabled)

@Composable
private fun FixAllBarRecomposedAlt(doctor: LibraryDoctorState, check: LibraryDoctorCheck, rows: List<LibraryDoctorController.Row>, enabled: Boolean): Unit =
    FixAllBar(doctor, check, rows, enabled)

// Clears the last message and runs the fix in the background; the job is kept so it can be cancelled.
private fun launchFixAll(scope: CoroutineScope, message: MutableState<String?>, doctor: LibraryDoctorState, rows: List<LibraryDoctorController.Row>, check: LibraryDoctorCheck, job: MutableState<Job?>) {
    // Clearing first hides the previous result while the new run is going; the new message appears
    // only when fixAll returns.
    writeLabel(message, null)
    // The slot holds the latest job only; starting again overwrites it without cancelling the
    // earlier one.
    writeJob(job, scope.launch { writeLabel(message, doctor.fixAll(check, rows)) })
}

@Composable
private fun FixAllButton(message: MutableState<String?>, scope: CoroutineScope, doctor: LibraryDoctorState, rows: List<LibraryDoctorController.Row>, check: LibraryDoctorCheck, fixProgress: State<CoverFixState.FixAllProgress?>, sheet: State<LibraryDoctorController.Sheet>, job: MutableState<Job?>) {
    // Disabled while a fix-all run is in progress or the sheet is busy.
    val enabled = unwrapScanProgress(fixProgress) == null &&
        !readCheckState(sheet).isBusy()
    RenleVoButton(
        "Fix All…",
        ButtonVariant.PRIMARY,
        onClick = { launchFixAll(scope, message, doctor, rows, check, job) },
        enabled = enabled,
    )
}

// Clears the last message and looks for covers in the background; the job is kept so it can be cancelled.
private fun launchFindCovers(scope: CoroutineScope, message: MutableState<String?>, doctor: LibraryDoctorState, rows: List<LibraryDoctorController.Row>, check: LibraryDoctorCheck, job: MutableState<Job?>) {
    writeLabel(message, null)
    writeJob(job, scope.launch { writeLabel(message, doctor.findCovers(check, rows)) })
}

@Composable
private fun FindCoversButton(doctor: LibraryDoctorState, message: MutableState<String?>, scope: CoroutineScope, rows: List<LibraryDoctorController.Row>, check: LibraryDoctorCheck, fixProgress: State<CoverFixState.FixAllProgress?>, lookupProgress: State<CoverLookup.AllProgress?>, sheet: State<LibraryDoctorController.Sheet>, job: MutableState<Job?>) {
    // Disabled while a fix-all or a cover lookup is in progress, while the sheet is busy, or while
    // doctor.stopCheck() returns true.
    val enabled = unwrapScanProgress(fixProgress) == null &&
        unwrapFilterState(lookupProgress) == null &&
        !readCheckState(sheet).isBusy() &&
        !doctor.stopCheck()
    RenleVoButton(
        "Find Covers Online…",
        ButtonVariant.SECONDARY,
        onClick = { launchFindCovers(scope, message, doctor, rows, check, job) },
        enabled = enabled,
    )
}

private fun cancelJob(state: MutableState<Job?>) {
    // An empty slot does nothing, and the slot keeps the cancelled job afterwards.
    readJob(state)?.cancel()
}

private fun cancelPendingJob(state: MutableState<Job?>) {
    readJob(state)?.cancel()
}

@Composable
private fun FixAllBarRecomposed(doctor: LibraryDoctorState, check: LibraryDoctorCheck, rows: List<LibraryDoctorController.Row>, enabled: Boolean): Unit =
    FixAllBar(doctor, check, rows, enabled)

private fun exportPath(choosePath: () -> Path?, doctor: LibraryDoctorState) {
    // A null choice leaves the store's root unchanged.
    choosePath()?.let { doctor.store.setRoot(it) }
}

@Composable
private fun CoverArtActionRecomposed(doctor: LibraryDoctorState, enabled: Boolean, onAction: () -> Unit): Unit =
    LyricsColumn(doctor, enabled, onAction)

@Composable
private fun FindingCoverArt(coverArt: @Composable (String?, Modifier) -> Unit, finding: LibraryDoctorFinding): Unit =
    coverArt(finding.coverArtId, Modifier.fillMaxSize())

/**
 * A null value skips the action.
 */
private fun invokeIfNotNull(value: String?, action: (String) -> Unit) {
    value?.let(action)
}
