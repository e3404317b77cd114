/*
 * Wraps the openOptions call on one LibraryDoctorState as a no-argument function value.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.librarydoctor.LibraryDoctorState

/** Reference to [LibraryDoctorState.openOptions]. */
private class OpenOptionsReference(private val receiver: LibraryDoctorState) : () -> Unit {
    override fun invoke() {
        receiver.openOptions()
    }
}
