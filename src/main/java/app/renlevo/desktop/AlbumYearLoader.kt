/*
 * Fills a Compose state with the release year of a track's album, fetched from the server's API as
 * a suspending step.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class AlbumYearLoader(
    private val track: Track,
    private val controller: AppController,
    private val yearState: MutableState<Int?>,
) : suspend (CoroutineScope) -> Unit {
    private suspend fun loadAlbumYear(scope: CoroutineScope) {
        // A track that already has its own release year needs no lookup, so the state is left
        // untouched, as it is when the album id or API is missing.
        if (track.originalReleaseYear != null) return
        val albumId = track.albumId ?: return
        val api = controller.subsonicApi() ?: return
        // A failed request becomes null, and null is then written to the state just like an album
        // with no year.
        val album = runCatching { api.getAlbumWithSongs(albumId).first }.getOrNull()
        val year = album?.year
        setAlbumYear(yearState, year)
    }
    override suspend fun invoke(p1: CoroutineScope) {
        loadAlbumYear(p1)
    }
}

private fun setAlbumYear(state: MutableState<Int?>, year: Int?) { state.value = year }
