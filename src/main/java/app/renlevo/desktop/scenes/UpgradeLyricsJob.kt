package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.librarydoctor.LibraryDoctorBackend
import app.renlevo.desktop.librarydoctor.DoctorMessages
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import kotlinx.coroutines.CoroutineScope

internal class UpgradeLyricsJob(
    private val state: LibraryDoctorState,
    private val output: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Uses monitor.open rather than scan and formats with repairSummaryLines. A null API or result
        // leaves output unchanged.
        val api = state.createApi() ?: return
        val scan =
            state.monitor.open(api as LibraryDoctorBackend, state.store)
                ?: return
        output.value = DoctorMessages.repairSummaryLines(scan).joinToString(" ")
    }
}
