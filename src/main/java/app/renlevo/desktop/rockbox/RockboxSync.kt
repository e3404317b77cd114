package app.renlevo.desktop.rockbox

import app.renlevo.desktop.rockbox.RockboxSync.Step.StepKind
import app.renlevo.desktop.rockbox.RockboxSync.Step.StepState
import app.renlevo.desktop.rockbox.RockboxSyncActivity.SyncPhase

/**
 * The desktop Rockbox sync dialog's presentation model. Builds the plan checklist, estimates time
 * left, and formats per-phase progress detail, mapping the background activity + whole-sync
 * progress into ordered steps the dialog renders.
 */
object RockboxSync {
    /**
     * Cached index of the removal phase (4), the cutoff for the fallback in stepState when no
     * activity is reported.
     */
    private val REMOVING_INDEX =
        phaseIndex(SyncPhase.REMOVING_TRACKS)

    /**
     * Done/running/waiting are decided by these indices, not by SyncPhase declaration order or the
     * order buildSteps lists steps. With CHECKING_FILES (1) active, "Read playlists" (2) still
     * shows waiting even though it is listed above.
     */
    private fun phaseIndex(phase: SyncPhase): Int {
        return when (phase) {
            SyncPhase.READING_LIBRARY -> 0
            SyncPhase.CHECKING_FILES -> 1
            SyncPhase.READING_PLAYLISTS -> 2
            SyncPhase.MOVING_TRACKS -> 3
            SyncPhase.REMOVING_TRACKS -> 4
            SyncPhase.WRITING_PLAYLISTS -> 5
            SyncPhase.TIDYING_FOLDERS -> 6
        }
    }

    /** Maps a step kind to the [SyncPhase] that activates it, or null for the copy step. */
    private fun toSyncPhase(kind: StepKind): SyncPhase? {
        // An exhaustive when, so a new StepKind will not compile until it is mapped here. Mapping
        // it to null makes it follow overall progress like COPY.
        return when (kind) {
            StepKind.READ_LIBRARY -> SyncPhase.READING_LIBRARY
            StepKind.READ_PLAYLISTS -> SyncPhase.READING_PLAYLISTS
            StepKind.CHECK_FILES -> SyncPhase.CHECKING_FILES
            StepKind.MOVE -> SyncPhase.MOVING_TRACKS
            StepKind.REMOVE -> SyncPhase.REMOVING_TRACKS
            StepKind.WRITE_PLAYLISTS -> SyncPhase.WRITING_PLAYLISTS
            StepKind.TIDY -> SyncPhase.TIDYING_FOLDERS
            StepKind.COPY -> null
        }
    }

    /**
     * Assembles the ordered step checklist for the dialog. Phases before the active one are done,
     * the active one is running (with track-count detail), later ones are waiting — collapsing to
     * all-done when [complete]. The move step appears only when files actually need moving.
     */
    fun buildSteps(
        activity: RockboxSyncActivity?,
        progress: RockboxSendProgress?,
        counts: RockboxSyncPlanCounts,
        complete: Boolean,
    ): List<Step> {
        val phase = activity?.phase
        // Only the copy step uses this state. It comes from whole-sync progress alone, whatever
        // the phase.
        val overall =
            when {
                progress == null -> StepState.WAITING
                progress.finished -> StepState.DONE
                else -> StepState.RUNNING
            }
        val steps = mutableListOf<Step>()
        steps.add(buildStep(overall, progress, complete, phase, activity, StepKind.READ_LIBRARY, "Read your library"))
        steps.add(buildStep(overall, progress, complete, phase, activity, StepKind.READ_PLAYLISTS, "Read playlists"))
        steps.add(buildStep(overall, progress, complete, phase, activity, StepKind.CHECK_FILES, "Check files on the player"))
        // With zero moves the step is left out entirely, so the checklist is one row shorter.
        if (counts.moves > 0) {
            steps.add(buildStep(overall, progress, complete, phase, activity,StepKind.MOVE,
                    "Move ${counts.moves} files into place"))
        }
        steps.add(buildStep(overall, progress, complete, phase, activity,StepKind.COPY, "Copy music"))
        steps.add(
            buildStep(
                overall,
                progress,
                complete,
                phase,
                activity,
                StepKind.REMOVE,
                if (counts.removes == 0) "Remove tracks" else "Remove ${counts.removes} tracks"
            ))
        steps.add(
            buildStep(
                overall,
                progress,
                complete,
                phase,
                activity,
                StepKind.WRITE_PLAYLISTS,
                if (counts.playlists == 0) "Write playlists" else "Write ${counts.playlists} playlists"))
        steps.add(buildStep(overall, progress, complete, phase, activity,StepKind.TIDY, "Tidy up folders"))
        return steps
    }

    /**
     * Estimates the time left as a short "about X left" string from the copy rate so far, with a
     * 60-second floor, once at least three tracks are done; empty before that or after it finishes.
     */
    fun estimateTimeLeft(progress: RockboxSendProgress?, elapsedMillis: Long): String {
        if (progress == null) {
            return ""
        }
        if (progress.finished) {
            return ""
        }
        // A rate from fewer than three tracks is too noisy to show.
        if (progress.processedCount < 3) {
            return ""
        }
        // This also keeps the remaining count above zero for the arithmetic below.
        if (progress.processedCount >= progress.total) {
            return ""
        }
        if (elapsedMillis <= 0L) {
            return ""
        }
        // The value is milliseconds per processed track. For example, 30000 ms over 5 of 25 tracks
        // gives 6000 ms × 20 = 120000 ms, then 120 s, which reads "about 2 minutes left".
        val secondsPerTrack = elapsedMillis.toDouble() / progress.processedCount
        val remaining = secondsPerTrack * (progress.total - progress.processedCount)
        // The 60-second floor means the result never reads less than "1 minute".
        val seconds = Math.max(60.0, Math.round(remaining / 1000.0).toDouble())
        // Rounds half up, so 90 s becomes 2 minutes.
        val minutes = Math.round(seconds / 60.0).toInt().coerceAtLeast(1)
        val hours = minutes / 60
        val mins = minutes % 60
        val parts = mutableListOf<String>()
        if (hours > 0) {
            parts.add(formatUnit(hours, "hour"))
        }
        // Whole hours drop the minutes part: 120 minutes reads "about 2 hours", while 61 reads "1
        // hour, 1 minute".
        if (mins > 0 || hours == 0) {
            parts.add(formatUnit(mins, "minute"))
        }
        return "about " + java.lang.String.join(", ", parts) + " left"
    }

    /** "1 minute" / "3 minutes". */
    private fun formatUnit(value: Int, unit: String): String {
        return if (value == 1) "1 " + unit else value.toString() + " " + unit + "s"
    }

    /** Per-phase progress text — counting ("12 / 15") while active with a known total, else blank. */
    private fun progressDetail(activity: RockboxSyncActivity?, phase: SyncPhase): String {
        // Detail shows only for the phase currently reported by the activity.
        if (activity == null || activity.phase !== phase) return ""
        val t = activity.total
        // A null or zero total gives blank text rather than "n / 0".
        return if (t != null && t > 0)
                activity.done.toString() + " / " + t
            else
                ""
    }

    /** A step's state: waiting, running, or done (compared by each phase's canonical order). */
    private fun stepState(
        complete: Boolean,
        phase: SyncPhase?,
        progress: RockboxSendProgress?,
        step: SyncPhase,
    ): StepState {
        // Completion overrides every phase and progress value.
        if (complete) return StepState.DONE
        if (phase != null) {
            val cur = phaseIndex(phase)
            val st = phaseIndex(step)
            return when {
                st < cur -> StepState.DONE
                st == cur -> StepState.RUNNING
                else -> StepState.WAITING
            }
        }
        // No activity: once progress exists, phases up to track removal count as done.
        return if (progress != null && phaseIndex(step) <= REMOVING_INDEX)
            StepState.DONE
        else
            StepState.WAITING
    }

    /** Builds one dialog step: its state and detail, for a fixed phase or the copy step. */
    private fun buildStep(
        overall: StepState,
        progress: RockboxSendProgress?,
        complete: Boolean,
        phase: SyncPhase?,
        activity: RockboxSyncActivity?,
        kind: StepKind,
        label: String,
    ): Step {
        val syncPhase = toSyncPhase(kind)
        // The copy step has no phase of its own and follows the overall copy progress.
        if (syncPhase == null) {
            // Count detail is shown only while the copy is running. It is blank when waiting or
            // done.
            val detail =
                if (overall == StepState.RUNNING && progress != null)
                    progress.processedCount.toString() + " / " + progress.total
                else
                    ""
            return Step(kind, label, detail, overall)
        }
        val state = stepState(complete, phase, progress, syncPhase)
        val detail =
            if (state == StepState.RUNNING)
                progressDetail(activity, syncPhase)
            else
                ""
        return Step(kind, label, detail, state)
    }

    /** One row in the plan checklist — a kind, display label, detail text, and [StepState]. */
    data class Step(
        private val kind: StepKind,
        val label: String,
        val detail: String,
        val state: StepState,
    ) {
        enum class StepKind {
            READ_LIBRARY,
            READ_PLAYLISTS,
            CHECK_FILES,
            MOVE,
            COPY,
            REMOVE,
            WRITE_PLAYLISTS,
            TIDY
        }

        enum class StepState {
            DONE,
            RUNNING,
            WAITING
        }
    }
}
