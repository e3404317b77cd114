/*
 * Resolves an artist name through the controller. It then either appends an artist route to the
 * shared route list or records the unmatched name as an error message.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.renlevo.android.model.ArtistResolver
import kotlinx.coroutines.CoroutineScope

internal class SimilarArtistOpener(
    private val controller: AppController,
    private val text: String,
    private val list: SnapshotStateList<LibraryRoute>,
    private val state: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // NotOnServer passes only the name to setErrorMessage, since no artist was found for it.
        when (val res = controller.matchArtist(text)) {
            is ArtistResolver.ArtistMatch.Open -> list += LibraryRoute.ArtistD(res.artist)
            is ArtistResolver.ArtistMatch.NotOnServer -> setErrorMessage(state, res.name)
        }
    }
}
