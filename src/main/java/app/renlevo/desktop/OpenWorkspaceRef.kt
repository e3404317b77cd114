/*
 * Adapts LibraryDoctorState.openWorkspace into a no-argument function value that calls it on each
 * invocation.
 */
package app.renlevo.desktop

import app.renlevo.desktop.librarydoctor.LibraryDoctorState

internal class OpenWorkspaceRef(
    private val receiver: LibraryDoctorState,
) : () -> Unit {
    override fun invoke() {
        receiver.openWorkspace()
    }
}
