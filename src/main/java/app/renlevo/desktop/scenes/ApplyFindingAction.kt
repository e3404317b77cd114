package app.renlevo.desktop.scenes

import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import kotlinx.coroutines.CoroutineScope

/** Applies [finding] through the state's checker; does nothing when no source can be created. */
internal class ApplyFindingAction(
    private val state: LibraryDoctorState,
    private val finding: LibraryDoctorFinding,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null source ends the action here, so the checker never applies a finding without a
        // repository.
        val repository = state.createSource() ?: return
        state.syncer.checkFinding(finding, repository)
    }
}
