/*
 * Invoking it with a coroutine scope starts state.remote.search for the one finding it wraps; the
 * scope argument is not used.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import kotlinx.coroutines.CoroutineScope

internal class FindingRemoteSearch(
    private val state: LibraryDoctorState,
    private val finding: LibraryDoctorFinding,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        state.remote.search(finding)
    }
}
