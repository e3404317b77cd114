/*
 * Syncs image data for one artist candidate as a suspend block that takes a coroutine scope.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.librarydoctor.LibraryDoctorArtistImageCandidate
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import kotlinx.coroutines.CoroutineScope

private class LoadSingleArtistImages(
    private val state: LibraryDoctorState,
    private val artist: LibraryDoctorArtistImageCandidate,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Wraps the single candidate in a one-element list so the list-based syncItems can be
        // reused.
        state.syncItems(listOf(artist))
    }
}
