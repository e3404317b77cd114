/*
 * Checks library-doctor findings against the files on disk and publishes a result for each
 * finding. A check loads the finding's album tracks from the repository, resolves their stored
 * paths and scans the library root on the dispatcher. It then turns the scan into a disk report
 * and a fix plan, held together in a Checked value. Results are kept in a StateFlow map keyed by
 * finding id. fixAll runs one check after another, exposes its progress and splits the outcomes
 * into ready fixes and left-out findings, with reason text from the Formatter companion.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.NavidromeApi2
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.AlbumIds
import app.renlevo.android.model.librarydoctor.DiskReportBuilder
import app.renlevo.android.model.librarydoctor.DoctorMessages
import app.renlevo.android.model.librarydoctor.FileStats
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorDiskReport
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorFixPlan
import app.renlevo.android.model.librarydoctor.LibraryDoctorFixPlan.FixStatus
import app.renlevo.android.model.librarydoctor.LibraryDoctorNotFoundSample
import app.renlevo.android.model.librarydoctor.LibraryDoctorRepair
import app.renlevo.android.model.librarydoctor.LibraryDoctorSampleFinder
import app.renlevo.android.model.librarydoctor.LibraryDoctorSkipReason
import app.renlevo.android.model.librarydoctor.LibraryDoctorVerdict
import app.renlevo.android.model.librarydoctor.ProbeResult

import java.nio.file.Path
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlin.math.max

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Runs the disk check for library doctor findings and keeps the
 * result per finding.
 */
class LibraryDoctorChecker(
    private val repository: LibraryRootState,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * A finding with no entry has either never been checked or had its check cancelled. Checking
     * marks a check in progress, and Failed carries text meant for the user.
     */
    sealed class CheckState {
        data object Checking : CheckState()
        data class Done(val checked: Checked) : CheckState()
        data class Failed(val message: String) : CheckState()
    }

    /**
     * The data behind a report row.
     */
    data class Checked(
        val disk: LibraryDoctorDiskReport,
        val plan: LibraryDoctorFixPlan,
        val tracks: List<Track>,
        val files: Map<String, ProbeResult>,
        val filePaths: Map<String, Path>,
        /** The active library root. */
        val root: Path,
        /** The stored paths from the repository, by track id. */
        val storedPaths: Map<String, String>,
        /** Folder listings from the disk scan. */
        val folderListings: Map<String, List<String>>,
        /** Facts about the files on disk, from the disk scan. */
        val diskFacts: Map<String, FileStats>,
    ) {
        /**
         * Looks for a not-found sample among the missing tracks, using
         * the stored paths and the root. Call it off the UI thread.
         */
        fun buildReport(): LibraryDoctorNotFoundSample? {
            // The root is passed as a string, and only the tracks listed in disk.missingTrackIds
            // are considered, so a report with nothing missing yields no sample.
            return LibraryDoctorSampleFinder.findSample(
                tracks,
                disk.missingTrackIds,
                storedPaths,
                root.toString(),
            )
        }
    }

    /**
     * Each change builds a new map through update, so collectors of states see a fresh value for
     * every finding that changes.
     */
    private val mutableStates = MutableStateFlow<Map<String, CheckState>>(emptyMap())
    val states: StateFlow<Map<String, CheckState>> = mutableStates.asStateFlow()

    /**
     * Stays null while no batch is running; fixAll also reads it as a guard against a second
     * batch.
     */
    private val mutableFixProgress = MutableStateFlow<FixAllProgress?>(null)
    val fixProgress: StateFlow<FixAllProgress?> = mutableFixProgress.asStateFlow()

    data class FixAllProgress(val check: LibraryDoctorCheck, val done: Int, val total: Int)

    /**
     * Returns null for a finding that has no entry, as described for CheckState.
     */
    fun stateOf(finding: LibraryDoctorFinding): CheckState? = mutableStates.value[finding.id]

    fun removeState(finding: LibraryDoctorFinding) =
        mutableStates.update { it - finding.id }

    /**
     * Runs the disk scan for a finding. A check that is already running
     * is not repeated.
     */
    suspend fun checkFinding(
        finding: LibraryDoctorFinding,
        repo: LibraryRepository,
    ) {
        // A finding already marked Checking returns here and keeps its current state.
        if (mutableStates.value[finding.id] == CheckState.Checking) return
        mutableStates.update { it + (finding.id to CheckState.Checking) }
        val state = try {
            runCheck(finding, repo)
        } catch (e: CancellationException) {
            // Cancelled: leave it unchecked, not Failed.
            removeState(finding)
            // The cancellation is rethrown so the caller's coroutine still ends.
            throw e
        } catch (e: Exception) {
            // The exception message is used when present; otherwise the exception's simple class
            // name goes into the server error text.
            CheckState.Failed(
                DoctorMessages.serverErrorText(e.message ?: e.javaClass.simpleName),
            )
        }
        // Replaces the Checking marker with the outcome, which is either Done or Failed.
        mutableStates.update { it + (finding.id to state) }
    }

    private suspend fun runCheck(
        finding: LibraryDoctorFinding,
        repo: LibraryRepository,
    ): CheckState {
        // buildList is inline, so the return below exits runCheck itself and drops any tracks
        // collected so far.
        val tracks = buildList {
            for (id in finding.albumIds) {
                val page = try {
                    repo.findTracks(id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed lookup is treated like an empty album, so it leads to the
                    // album-changed failure rather than an error message.
                    emptyList()
                }
                if (page.isEmpty()) {
                    return CheckState.Failed(
                        DoctorMessages.noFixReason(LibraryDoctorSkipReason.ALBUM_CHANGED_ON_SERVER),
                    )
                }
                // Each album's tracks are ordered on their own and then appended, so albums stay
                // in the order of finding.albumIds.
                addAll(AlbumIds.AlbumIdComparator.arrangeTracks(page))
            }
        }
        // The root is read only after every album has loaded, so an album change is reported ahead
        // of a missing root.
        val root = repository.getRootDirectory() ?: return CheckState.Failed(
            "The music folder could not be opened. " +
                "Connect the disk or share that holds it, or choose it again.",
        )
        val storedPaths = repo.resolveNames(tracks.map { it.id })
        // Maps each track id to the path that NavidromeApi2.resolveTrackPath gives for the stored
        // name and the track's own path.
        val tagged = tracks.associate { it.id to NavidromeApi2.resolveTrackPath(storedPaths[it.id], it.path) }
        // The disk walk runs on the dispatcher.
        val scan = withContext(dispatcher) {
            TrackScanner.scanTracks(
                tracks,
                root,
                tagged,
                finding.check == LibraryDoctorCheck.DUPLICATE_IMPORTS,
            )
        }
        // A null scan status, or a status that parseLastScan rejects, leaves this value null.
        val lastScanText = repo.scanStatus()?.let(Formatter::parseLastScan)
        val disk = DiskReportBuilder.buildReport(
            finding, tracks, scan.outcomes, scan.folderImages, lastScanText,
        )
        // The plan's status is either Ready or ReportOnly, and fixAll sorts findings by it.
        val plan = LibraryDoctorRepair.planFix(finding, tracks, scan.outcomes, disk)
        return CheckState.Done(
            Checked(
                disk, plan, tracks, scan.outcomes, scan.paths, root, storedPaths,
                scan.folderListings, scan.facts,
            ),
        )
    }

    /**
     * Runs the disk scan for the findings of one kind, in turn.
     */
    suspend fun fixAll(
        findings: List<LibraryDoctorFinding>,
        check: LibraryDoctorCheck,
        repo: LibraryRepository,
    ): FixAllResult {
        // A running fix must not be touched.
        if (mutableFixProgress.value != null) return FixAllResult(emptyList(), emptyList())
        // Progress starts at 0 of the number of findings, even when the list is empty.
        mutableFixProgress.value = FixAllProgress(check, 0, findings.size)
        val ready = mutableListOf<Ready>()
        val leftOut = mutableListOf<LeftOut>()
        try {
            for ((index, finding) in findings.withIndex()) {
                // A cancelled batch stops before the next finding.
                if (!currentCoroutineContext().isActive) break
                checkFinding(finding, repo)
                val title = Formatter.formatTitle(finding)
                // A state that is neither Done nor Failed falls into else and goes in neither
                // list. This happens when the check was already running elsewhere and is still
                // Checking.
                when (val state = stateOf(finding)) {
                    is CheckState.Done -> when (val status = state.checked.plan.status) {
                        FixStatus.Ready -> ready += Ready(finding, state.checked)
                        is FixStatus.ReportOnly -> leftOut += LeftOut(
                            finding.id, title,
                            Formatter.formatDescription(state.checked, status.reason),
                        )
                    }
                    is CheckState.Failed -> leftOut += LeftOut(finding.id, title, state.message)
                    else -> Unit
                }
                // With 3 findings, progress moves 0/3, 1/3, 2/3, 3/3, and then resets to null.
                mutableFixProgress.value = FixAllProgress(check, index + 1, findings.size)
            }
        } finally {
            // Clearing progress in finally, even after an exception or cancellation, is what lets
            // a later fixAll call start.
            mutableFixProgress.value = null
        }
        return FixAllResult(ready, leftOut)
    }

    data class Ready(val finding: LibraryDoctorFinding, val checked: Checked)

    data class LeftOut(val id: String, val title: String, val reason: String)

    data class FixAllResult(
        val ready: List<Ready>,
        val leftOut: List<LeftOut>,
    )

    /**
     * Text for titles and reasons, and parsing of the last scan time.
     */
    companion object Formatter {
        /**
         * The display title of a finding: the name, followed by the
         * artist when there is one.
         */
        fun formatTitle(finding: LibraryDoctorFinding): String =
            if (finding.artist.isEmpty()) finding.name else "${finding.name} · ${finding.artist}"

        /**
         * The reason text for a finding that is left out of a fix,
         * with the path notes added when files are missing.
         */
        fun formatDescription(checked: Checked, reason: LibraryDoctorSkipReason): String {
            // A confirmed verdict, or a duplicates-only reason, gets the fixed reason text. Any
            // other case gets the same status line that formatSummary builds.
            val summary = if (checked.disk.verdict == LibraryDoctorVerdict.CONFIRMED || reason == LibraryDoctorSkipReason.DUPLICATES_ARE_REPORT_ONLY) {
                DoctorMessages.noFixReason(reason)
            } else {
                formatSummary(checked)
            }
            val sample = checked.buildReport()
            // Path notes are added only when files are missing and a not-found sample was found.
            // Each note becomes its own line after the summary.
            val lines = if (checked.disk.verdict == LibraryDoctorVerdict.FILES_MISSING && sample != null) {
                listOf(summary) + DoctorMessages.pathNotes(sample)
            } else {
                listOf(summary)
            }
            // The lines are joined with newlines, and the whole text then goes through
            // MacWordingFilter.sanitize.
            return MacWordingFilter.sanitize(lines.joinToString("\n"))
        }

        /**
         * The status line for a checked finding.
         */
        fun formatSummary(checked: Checked): String {
            // This count line is used only when files are missing and the sample came from
            // Navidrome's stored paths. For example, 4 missing ids give "Files not found in your
            // music folder: 4."
            if (checked.disk.verdict == LibraryDoctorVerdict.FILES_MISSING) {
                val sample = checked.buildReport()
                if (sample?.source == LibraryDoctorNotFoundSample.SampleSource.NAVIDROME_STORED) {
                    return "Files not found in your music folder: " +
                        "${checked.disk.missingTrackIds.size}."
                }
            }
            return DoctorMessages.scanStatusText(checked.disk)
        }

        /**
         * Converts a scan's last timestamp into the moment the scan
         * started, in epoch milliseconds.
         */
        fun parseLastScan(status: ScanStatus): Long? {
            // While a scan is running there is no finished scan to report, so null is returned. A
            // missing lastScan also returns null.
            if (status.scanning) return null
            val iso = status.lastScan ?: return null
            val ended = runCatching { Instant.parse(iso).toEpochMilli() }
                .getOrElse {
                    // OffsetDateTime parsing is tried only after Instant.parse fails. If both
                    // fail, the result is null.
                    runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
                        .getOrNull()
                } ?: return null
            // A negative or absent duration counts as zero. For example, 2.5 seconds becomes
            // 2500.0 ms.
            val duration = max(0.0, status.lastScanSeconds ?: 0.0) * 1000
            // The start time is the end time minus the duration, with fractional milliseconds cut
            // off. For example, an end of 1,000,000 ms and a duration of 2500 ms give 997,500.
            return ended - duration.toLong()
        }
    }
}
