package app.renlevo.desktop.scenes

import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.LibraryDoctorState

/** Includes or excludes a row from the fixes to be written. */
internal class SelectionToggle(
    private val state: LibraryDoctorState,
    private val row: LibraryDoctorController.Row,
) : (Boolean) -> Unit {
    /**
     * Selection is stored in the write gate by row id, not on the row.
     */
    internal fun onToggle(included: Boolean) {
        state.writeGate.setRowIncluded(row.id, included)
    }

    /**
     * Lets the toggle be passed directly as a (Boolean) -> Unit callback.
     */
    override fun invoke(included: Boolean) {
        onToggle(included)
    }
}
