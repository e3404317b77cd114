package app.renlevo.desktop.scenes

import app.renlevo.desktop.librarydoctor.LibraryDoctorState

/** A second function reference to [LibraryDoctorState.openWorkspace] bound to [library]. */
class OpenWorkspaceAltRef(private val library: LibraryDoctorState) : () -> Unit {
    fun openWorkspace() = library.openWorkspace()

    /**
     * Each call runs openWorkspace on the LibraryDoctorState passed in.
     */
    override fun invoke() = openWorkspace()
}
