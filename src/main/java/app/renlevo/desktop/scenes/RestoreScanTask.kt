package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.LibraryFixRunner
import app.renlevo.desktop.librarydoctor.RestoreOutcome
import app.renlevo.desktop.librarydoctor.TagWriteJournalFile
import app.renlevo.desktop.librarydoctor.TagWriteRestoreResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Restores one journal into the music folder: records the per-correction
 * results under the journal's path, starts a follow-up run for the restored
 * corrections when the journal allows it, and reloads the journal list
 * ([journalsState], [busyState]) afterwards.
 */
internal class RestoreScanTask(
    private val doctor: LibraryDoctorState,
    private val journalFile: TagWriteJournalFile,
    private val statusState: MutableState<String?>,
    private val folderState: State<String?>,
    private val folderNameState: MutableState<String?>,
    private val resultsState: MutableState<Map<String, List<TagWriteRestoreResult>>>,
    private val journalsState: MutableState<List<TagWriteJournalFile>>,
    private val busyState: MutableState<Boolean>
) {
    // Runs as a launched coroutine block.
    suspend fun runSuspend() {
            // Clears any earlier message so a stale one is not shown after this run.
            statusState.value = null
            val folder = doctor.store.getRootDirectory()
            // Checked before the open result, so a missing choice is reported ahead of an
            // unreachable folder.
            if (folderState.value == null) {
                statusState.value = "Choose the music folder first: Restore writes only inside it."
                return
            }
            if (folder == null) {
                statusState.value = "The music folder could not be opened. Connect the disk or share that holds it, or choose it again."
                return
            }
            val journalKey = journalFile.path.toString()
            // Marks this journal as in progress until its results are stored.
            folderNameState.value = journalKey
            // May be null; the restore still runs, but no follow-up run starts.
            val service = doctor.createSource()
            // Taken before the restore writes; any failure gives null.
            val initialStatus = runCatching { service?.scanStatus() }.getOrNull()
            // The restore itself runs on the IO dispatcher.
            val results = withContext(Dispatchers.IO) { ExportLibraryJob(journalFile, folder).runExport(this) }
            // Replaces an earlier entry for this journal and keeps other journals' results.
            resultsState.value = resultsState.value + (journalKey to results)
            // Cleared only after the results are stored.
            folderNameState.value = null
            // Only restored corrections can feed a follow-up run.
            val scannable = results.filter { it.outcome == RestoreOutcome.Restored }
            // A clear journal starts no follow-up run.
            if (scannable.isNotEmpty() && FolderCheck.isClear(journalFile) && service != null) {
                runCatching { service.isScanning() }
            } else if (scannable.isNotEmpty() && !FolderCheck.isBlocked(journalFile) && service != null) {
                // A failed query counts as not scanning.
                val wasScanning = runCatching { service.isScanning() }.getOrDefault(false)
                doctor.processor.start(
                    LibraryFixRunner.RunKind.Restore(journalFile.date),
                    scannable.map { it.correctionID }.distinct(),
                    initialStatus,
                    wasScanning
                )
            }
            // Reached after either branch, but not after the early returns.
            RestoreScreen.loadEntries(journalsState, busyState)
    }
}

/** Restore… of one journal, once confirmed: runs [RestoreScanTask] with the sheet's states. */
internal suspend fun restoreJournalEntry(
    doctor: LibraryDoctorState,
    journalFile: TagWriteJournalFile,
    statusState: MutableState<String?>,
    folderState: State<String?>,
    restoringState: MutableState<String?>,
    resultsState: MutableState<Map<String, List<TagWriteRestoreResult>>>,
    journalsState: MutableState<List<TagWriteJournalFile>>,
    busyState: MutableState<Boolean>,
) = RestoreScanTask(doctor, journalFile, statusState, folderState, restoringState, resultsState, journalsState, busyState).runSuspend()

/** Which follow-up a restored journal gets: a moved-back Trash write only a rescan, a lyrics write none. */
internal object FolderCheck {
    fun isClear(file: TagWriteJournalFile): Boolean = JournalSummary.allEntriesTrashed(file)
    fun isBlocked(file: TagWriteJournalFile): Boolean = JournalSummary.allHaveLyrics(file)
}
