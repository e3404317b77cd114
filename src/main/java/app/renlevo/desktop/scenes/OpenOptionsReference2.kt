/*
 * Invoking it calls openOptions on the shared state, with no coroutine scope.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.librarydoctor.LibraryDoctorState

internal class OpenOptionsReference2(
    private val state: LibraryDoctorState,
) {
    operator fun invoke() {
        state.openOptions()
    }
}
