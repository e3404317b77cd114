/*
 * When invoked, it computes the options summary for one check over the given findings with
 * LibraryDoctorActions.optionsSummary and writes it into pendingState. The coroutine scope
 * argument is not used.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import kotlinx.coroutines.CoroutineScope

internal class LoadOptionsSummary(
    private val state: LibraryDoctorState,
    private val findings: List<LibraryDoctorFinding>,
    private val check: LibraryDoctorCheck,
    private val pendingState: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        pendingState.value = LibraryDoctorActions.optionsSummary(state, findings, check)
    }
}
