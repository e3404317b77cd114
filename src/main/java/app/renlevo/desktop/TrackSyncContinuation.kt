package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.fetchAlbumIds
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackCleaner
import app.renlevo.android.model.TrackResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Fetches the artist's tracks and publishes them, then resolves the list again
 * and publishes the result if its track IDs differ.
 */
private class TrackSyncContinuation(
    private val app: AppViewModel,
    private val header: Screen,
    private val state: MutableState<List<Track>>,
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val client = app.currentClient()
        // No client, or any Throwable from the fetch, gives an empty list, which is still cleaned
        // and published.
        val tracks = client?.let {
            try {
                it.fetchTracks(
                    (header as Screen.ArtistDetail).artist.name,
                    id = (header as Screen.ArtistDetail).artist.id,
                )
            } catch (_: Throwable) { null }
        } ?: emptyList()

        val cleaned = TrackCleaner.clean(tracks)
        // This first list is published before resolving, so the album fetches below never delay
        // it.
        setTrackList(state, cleaned)

        // The client is read again; if none is available now, the cleaned list stays published.
        val client2 = app.currentClient() ?: return
        val eo = app.preferences().value
        val selected = eo.selectedIds
        TrackResolver.resolveTracks(
            cleaned,
            (header as Screen.ArtistDetail).artist.name,
            TrackResolver.joinSortedIds(selected),
        ) { artistId ->
            val (_, albums) = fetchAlbumIds(client2, artistId, selected)
            // Album fetches run concurrently in the caller's scope; awaitAll fails if any one of
            // them fails.
            albums.map { album -> scope.async { client2.getAlbumWithSongs(album.id).second } }
                .awaitAll()
                .flatten()
        }.also { updated ->
            if (updated.map { it.id } != cleaned.map { it.id }) {
                setTrackList(state, updated)
            }
        }
    }
}
