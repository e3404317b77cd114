package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.librarydoctor.LibraryDoctorBackend
import app.renlevo.desktop.librarydoctor.DoctorMessages
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import kotlinx.coroutines.CoroutineScope

internal class CheckReportCoroutine(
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
        if (scan.songs.isEmpty() && scan.elapsedTime.isEmpty()) {
            val summary = DoctorMessages.completeScan.sceneState(scan).toMutableList()
            // The extra sentence is added only when the scan is not pending and fileTimeoutMs is
            // zero.
            if (!scan.pending && scan.fileTimeoutMs == 0) {
                summary += "No song without lyrics was found."
            }
            output.value = summary.joinToString(" ")
            return
        }

        output.value = DoctorMessages.completeScan.sceneState(scan).joinToString(" ")
        // Output is set before the scan is passed to writeGate.
        state.writeGate.present(scan)
    }
}
