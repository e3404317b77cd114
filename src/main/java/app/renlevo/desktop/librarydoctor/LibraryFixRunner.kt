package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.LibraryDoctorApi
import app.renlevo.android.api.librarydoctor.LibraryDoctorScanner
import app.renlevo.android.api.librarydoctor.LyricsPartitioner
import app.renlevo.android.api.librarydoctor.LibraryDoctorLyricsVerification
import app.renlevo.android.api.librarydoctor.ScanCompletionPoller
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.librarydoctor.DoctorMessages
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Runs Library Doctor fixes, restores, lyrics and artist-image writes in the background.
 *
 * At most [MaxConcurrentRuns] runs work at once; further starts wait their turn, oldest first.
 * A fix owns its tracks: a restore on the same tracks mutes the fix first — its job is
 * cancelled and its run removed.
 */
class LibraryFixRunner(
    private val scope: CoroutineScope,
    private val repository: LibraryDoctorApi,
    private val clientProvider: () -> LibraryDoctorScanner?,
    private val verifier: suspend (String) -> Boolean,
    private val handoffProvider: () -> ScanCompletionPoller?,
) {
    data class Run(
        val id: String,
        val kind: RunKind,
        val trackIds: List<String>,
        val scanBefore: ScanStatus?,
        /** Whether a server scan was requested for this run. */
        val scanRequested: Boolean,
        val state: RunProgress,
    )

    sealed class RunKind {
        data class Fix(val finding: LibraryDoctorFinding) : RunKind()
        data class Restore(val journalDate: String?) : RunKind()
        data class Lyrics(val count: Int) : RunKind()
        data class ArtistImages(val count: Int) : RunKind()
    }

    /** Where a run stands: [Waiting] until its job has produced a result. */
    sealed class RunProgress {
        data object Waiting : RunProgress()
        data class ScanDone(val scanned: Boolean) : RunProgress()
        data class LyricsDone(val answer: LibraryDoctorLyricsVerification) : RunProgress()
        /** The verification a fix or restore ended with. */
        data class Done(val verification: LibraryDoctorOutcome) : RunProgress()
        /** Whether the run has left [Waiting]. */
        val isActive: Boolean get() = this != Waiting
    }

    /** One entry per running or just-finished job. */
    private val runState = MutableStateFlow<List<Run>>(emptyList())
    val runs: StateFlow<List<Run>> = runState.asStateFlow()
    /**
     * Keyed by run id. Read and written only while holding lock.
     */
    private val jobs = HashMap<String, Job>()
    /** Starts beyond [MaxConcurrentRuns] wait their turn, oldest first. */
    private val pending = ArrayDeque<String>()
    /** Start and completion are read-modify-write state updates — serialised so they cannot lose each other. */
    private val lock = Any()

    /** Starts a run, or queues it when too many are already running. */
    fun start(
        kind: RunKind,
        trackIds: List<String>,
        scanBefore: ScanStatus?,
        scanRequested: Boolean,
    ) {
        // A start with no tracks creates no run and cancels nothing.
        if (trackIds.isEmpty()) return
        synchronized(lock) {
            when (kind) {
                is RunKind.Fix -> {
                    // A repeated fix REPLACES the one it repeats. A still-running predecessor
                    // is cancelled, not left writing beside its replacement.
                    runState.value.filter { it.kind == kind }.forEach { cancelJob(it.id) }
                    // Equality here is data-class equality, so only a fix for an equal finding is
                    // replaced. Fixes for other findings on the same tracks keep running.
                    runState.update { runs -> runs.filterNot { it.kind == kind } }
                }
                is RunKind.Restore -> {
                    // A restore mutes a FIX still in flight on its tracks: the fix is cancelled
                    // and its run removed. Lyrics and artist-image runs are left to run.
                    val wanted = trackIds.toSet()
                    // Fixes are cancelled before their runs are removed. A fix counts as muted
                    // when it shares even one track with the restore, e.g. a fix on [a, b] and a
                    // restore on [b, c].
                    runState.value
                        .filter { it.kind is RunKind.Fix && it.trackIds.any { id -> id in wanted } }
                        .forEach { cancelJob(it.id) }
                    // cancelJob leaves runState untouched, so under the lock this yields the same
                    // fixes cancelled just above.
                    val mutedFixes = runState.value
                        .filter { it.kind is RunKind.Fix && it.trackIds.any { id -> id in wanted } }
                        .map { it.id }
                        .toSet()
                    runState.update { runs -> runs.filterNot { it.id in mutedFixes } }
                    // The cancelled fixes freed their slots — let pending runs take them.
                    startPending()
                }
                is RunKind.Lyrics, is RunKind.ArtistImages -> Unit
            }
            val run = Run(
                id = java.util.UUID.randomUUID().toString(),
                kind = kind,
                trackIds = trackIds,
                scanBefore = scanBefore,
                scanRequested = scanRequested,
                state = RunProgress.Waiting,
            )
            // New runs go at the head, so the list reads newest first.
            runState.update { runs -> listOf(run) + runs }
            schedule(run)
        }
    }

    /** Starts the run again from [RunProgress.Waiting]. */
    fun retry(id: String) {
        synchronized(lock) {
            // An unknown id, such as an already dismissed run, is ignored.
            val run = runState.value.firstOrNull { it.id == id } ?: return
            val fresh = run.copy(state = RunProgress.Waiting)
            // The run keeps its id and its place in the list. Only its state is reset.
            replaceRun(fresh)
            schedule(fresh)
        }
    }

    /**
     * Closes a run. A fix's finding is handed to the repository before the run is removed,
     * since the run is the only place it is read from.
     */
    fun dismiss(id: String) {
        synchronized(lock) {
            cancelJob(id)
            // The finding is read before the run is removed below, since nothing else holds it.
            val fix = runState.value.firstOrNull { it.id == id }?.kind as? RunKind.Fix
            if (fix != null) repository.discardFinding(fix.finding)
            runState.update { runs -> runs.filterNot { it.id == id } }
            // Freed a slot — let a pending run take it.
            startPending()
        }
    }

    private fun replaceRun(updated: Run) {
        runState.update { runs -> runs.map { if (it.id == updated.id) updated else it } }
    }

    /**
     * Clears both a running job and a queued entry, and leaves the run's entry in runState in
     * place.
     */
    private fun cancelJob(id: String) {
        jobs.remove(id)?.cancel()
        pending.remove(id)
    }

    /**
     * Called with the lock held, like every other path that touches jobs and pending.
     */
    private fun schedule(run: Run) {
        // A run started again replaces its own earlier job or queue entry.
        cancelJob(run.id)
        // With three jobs running, a fourth start is queued at the back and launched by
        // startPending when a slot frees.
        if (jobs.size >= MaxConcurrentRuns) { pending.addLast(run.id); return }
        launch(run)
    }

    private fun startPending() {
        while (jobs.size < MaxConcurrentRuns && pending.isNotEmpty()) {
            val id = pending.removeFirst()
            val run = runState.value.firstOrNull { it.id == id }
            // Queue entries whose run has been removed, or has left Waiting, are dropped without
            // launching.
            if (run != null && run.state == RunProgress.Waiting) launch(run)
        }
    }

    private fun launch(run: Run) {
        val runId = run.id
        // Launching only ever happens under the lock, so the job is in jobs before any completion
        // block can check for it.
        jobs[runId] = scope.launch {
            var progress: RunProgress? = null
            try {
                progress = when (run.kind) {
                    is RunKind.Lyrics -> RunProgress.LyricsDone(LyricsPartitioner(verifier).partitionByLyrics(run.trackIds))
                    is RunKind.ArtistImages -> RunProgress.ScanDone(handoffProvider()?.awaitScanChange(run.scanBefore) ?: false)
                    is RunKind.Fix, is RunKind.Restore -> {
                        // Without a client the fix or restore yields no progress, and the completion
                        // step records it as Done(NotScannedYet).
                        val client = clientProvider()
                        if (client == null) {
                            null
                        } else {
                            // A fix inspects against its finding. A restore has none and scans the
                            // tracks instead, recording its outcome with a null finding.
                            val finding = (run.kind as? RunKind.Fix)?.finding
                            val outcome = if (finding != null) client.inspect(finding, run.trackIds, run.scanBefore)
                            else client.scan(run.trackIds, run.scanBefore)
                            repository.record(outcome, finding)
                            RunProgress.Done(outcome.verification)
                        }
                    }
                }
            } finally {
                // The result is recorded under the lock, and only while this job is still the run's
                // entry in jobs. Dismiss and cancelJob remove that entry, so a run closed mid-work
                // never gets its result written back or frees a second slot.
                synchronized(lock) {
                    // Only a job still in [jobs] records its result; a dismissed or replaced one has left it.
                    if (jobs[runId] === coroutineContext[Job]) {
                        runState.value.firstOrNull { it.id == runId }?.let { current ->
                            replaceRun(current.copy(state = progress ?: RunProgress.Done(LibraryDoctorOutcome.NotScannedYet)))
                        }
                        jobs.remove(runId)
                        // The finished run freed a slot — start the next one waiting for it.
                        startPending()
                    }
                }
            }
        }
    }

    companion object {
        /** At most this many runs work at once; further ones wait their turn. */
        const val MaxConcurrentRuns = 3

        /** The detail line shown for a run in its current state. */
        fun detailText(run: Run): String = when (val state = run.state) {
            RunProgress.Waiting ->
                if (run.kind is RunKind.Lyrics) "Asking your server for the new lyrics\u2026"
                else DoctorMessages.waitingMessage(run.scanRequested)
            is RunProgress.LyricsDone ->
                DoctorMessages.lyricsCoverageText(state.answer.served.size, state.answer.notServed.size)
            is RunProgress.ScanDone ->
                if (state.scanned) "Your server has scanned the folders. It reads the new artist pictures in the background, so they can take a moment to show."
                else "Your server has not scanned the folders yet. Start a scan in Navidrome, or wait for it, then press Verify Again."
            is RunProgress.Done ->
                DoctorMessages.verifyResultText(
                    state.verification,
                    if (run.kind is RunKind.Restore) DoctorMessages.FixAction.RESTORE else DoctorMessages.FixAction.FIX,
                )
        }

        /** The title shown for a run. */
        fun title(run: Run): String = when (val kind = run.kind) {
            is RunKind.Fix -> LibraryDoctorChecker.formatTitle(kind.finding)
            is RunKind.Restore -> kind.journalDate?.let { "Restore of the write from " + DateFormatter.formatIsoTimestamp(it) } ?: "Restore"
            is RunKind.Lyrics -> DoctorMessages.lyricsFilesWritten(kind.count)
            is RunKind.ArtistImages -> "Artist images written: " + kind.count
        }
    }
}
