/*
 * Loads an album's tracks via the controller's API client into one Compose state, then sets the
 * album name in another.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class AlbumSongsStateLoader(
    private val controller: AppController,
    private val album: Album,
    private val tracksState: MutableState<List<Track>>,
    private val nameState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no client, neither state is set.
        val client = controller.apiClient ?: return
        // Only the second part of the returned pair is kept, and any thrown failure gives an empty
        // track list.
        runCatching { client.getAlbumWithSongs(album.id).second }.fold(
            onSuccess = { setAlbumTracks(tracksState, it) },
            onFailure = { setAlbumTracks(tracksState, emptyList()) },
        )
        setAlbumName(nameState, album.name)
    }
}
