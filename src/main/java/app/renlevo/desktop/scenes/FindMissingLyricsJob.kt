package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.librarydoctor.LibraryDoctorBackend
import app.renlevo.desktop.librarydoctor.DoctorMessages
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import kotlinx.coroutines.CoroutineScope

internal class FindMissingLyricsJob(
    private val state: LibraryDoctorState,
    private val output: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A null API or a null scan ends the action without changing output.
        val api = state.createApi() ?: return
        val scan =
            state.monitor.scan(api as LibraryDoctorBackend, state.store)
                ?: return

        // Nothing found: only report the summary, without handing the scan on.
        if (scan.songs.isEmpty() && scan.unfixable.isEmpty()) {
            val summary = DoctorMessages.scanSummaryLines(scan).toMutableList()
            // The extra sentence is added only when the scan was not stopped and no file was missing
            // from the music folder.
            if (!scan.finished && scan.serverAsked == 0) {
                summary += "No song without lyrics was found."
            }
            output.value = summary.joinToString(" ")
            return
        }

        output.value = DoctorMessages.scanSummaryLines(scan).joinToString(" ")
        // Output is set before the scan is passed to writeGate.
        state.writeGate.showLyricsScan(scan)
    }
}
