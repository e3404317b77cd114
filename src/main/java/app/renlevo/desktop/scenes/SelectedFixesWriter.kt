package app.renlevo.desktop.scenes

import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.LibraryRepository
import kotlinx.coroutines.CoroutineScope

/** Writes the selected fixes using callbacks built for the given repository. */
internal class SelectedFixesWriter(
    private val state: LibraryDoctorState,
    private val repository: LibraryRepository,
) {
    /**
     * Callbacks are built anew on every call from the repository given at construction.
     */
    suspend fun runAction(scope: CoroutineScope) {
        state.writeGate.writeFixes(state.createCallbacks(repository))
    }
}
