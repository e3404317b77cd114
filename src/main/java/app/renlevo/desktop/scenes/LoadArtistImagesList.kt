/*
 * Wraps syncing a fixed list of artist candidates as a suspend block that takes a coroutine scope.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.librarydoctor.LibraryDoctorArtistImageCandidate
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import kotlinx.coroutines.CoroutineScope

private class LoadArtistImagesList(private val state: LibraryDoctorState, private val artists: List<LibraryDoctorArtistImageCandidate>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Syncs only the captured candidates, unlike the full sync() in LoadAllArtistImages.
        state.syncItems(artists)
    }
}
