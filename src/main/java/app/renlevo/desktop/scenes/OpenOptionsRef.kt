package app.renlevo.desktop.scenes

import app.renlevo.desktop.librarydoctor.LibraryDoctorState

/** Function reference to [LibraryDoctorState.openOptions] bound to [library]. */
class OpenOptionsRef(private val library: LibraryDoctorState) : () -> Unit {
    fun openOptions() = library.openOptions()

    /**
     * Each call runs openOptions on the LibraryDoctorState passed in.
     */
    override fun invoke() = openOptions()
}
