package app.renlevo.desktop.scenes

import app.renlevo.desktop.librarydoctor.LibraryDoctorState

/** Function reference to [LibraryDoctorState.openWorkspace] bound to [library]. */
class OpenWorkspaceRef(private val library: LibraryDoctorState) : () -> Unit {
    fun openWorkspace() = library.openWorkspace()

    /**
     * Each call runs openWorkspace on the LibraryDoctorState passed in.
     */
    override fun invoke() = openWorkspace()
}
