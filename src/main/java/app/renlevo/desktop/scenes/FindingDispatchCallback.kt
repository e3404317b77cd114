package app.renlevo.desktop.scenes

import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.librarydoctor.LibraryDoctorState

/** Click handler of the "Undo Skip" button: removes the stored state of [finding]. */
internal class FindingDispatchCallback(
    private val state: LibraryDoctorState,
    private val finding: LibraryDoctorFinding,
) : () -> Unit {
    override fun invoke() {
        // The client is read from [state] on every click, not captured at construction.
        state.check.removeState(finding)
    }
}
