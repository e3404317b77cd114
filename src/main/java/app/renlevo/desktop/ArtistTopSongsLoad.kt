package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.loadArtistWithAlbums
import app.renlevo.android.model.Track
import app.renlevo.android.model.DuplicateFilter
import app.renlevo.android.model.TrackDeduplicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Fetches the artist's tracks and publishes them, then resolves the list again
 * and publishes the result if its track IDs differ.
 */
internal class ArtistTopSongsLoad(
    private val app: AppViewModel,
    private val header: LibraryRoute,
    private val state: MutableState<List<Track>>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val client = app.currentClient()
        // No client, or any Throwable from the fetch, gives an empty list, which is still cleaned
        // and published.
        val tracks = client?.let {
            try {
                it.loadTopSongs(
                    (header as LibraryRoute.ArtistD).artist.name,
                    artistId = header.artist.id,
                )
            } catch (_: Throwable) { null }
        } ?: emptyList()

        val cleaned = DuplicateFilter.removeNearDuplicates(tracks)
        // This first list is published before resolving, so the album fetches below never delay
        // it.
        setTrackList(state, cleaned)

        // The client is read again; if none is available now, the cleaned list stays published.
        val client2 = app.currentClient() ?: return
        val selected = app.musicFolderIds()
        // Each song is looked up by its title; the candidates are the songs of the artist's albums, loaded once for all.
        val albumSongs = scope.async(start = CoroutineStart.LAZY) {
            val (_, albums) = loadArtistWithAlbums(client2, (header as LibraryRoute.ArtistD).artist.id, selected)
            // Album fetches run concurrently in the caller's scope; awaitAll fails if any one of
            // them fails.
            albums.map { album -> scope.async { client2.getAlbumWithSongs(album.id).second } }
                .awaitAll()
                .flatten()
        }
        TrackDeduplicator.resolveTracks(
            cleaned,
            (header as LibraryRoute.ArtistD).artist.name,
            TrackDeduplicator.joinSortedIds(selected),
        ) { _ -> albumSongs.await() }.also { updated ->
            // Unstarted where no song needed a lookup; cancelled so the caller's scope does not wait on it.
            albumSongs.cancel()
            if (updated.map { it.id } != cleaned.map { it.id }) {
                setTrackList(state, updated)
            }
        }
    }
}
