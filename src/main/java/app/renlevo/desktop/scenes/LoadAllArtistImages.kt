/*
 * Wraps a full sync of the library doctor state as a suspend block that takes a coroutine scope.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import kotlinx.coroutines.CoroutineScope

private class LoadAllArtistImages(private val state: LibraryDoctorState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.sync()
    }
}
