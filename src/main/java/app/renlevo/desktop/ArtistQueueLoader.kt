/*
 * Loads up to 200 tracks from the first page of a genre route. It keeps those whose artist id or
 * name matches the given artist and queues the result in the app state.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Artist
import kotlinx.coroutines.CoroutineScope

private class ArtistQueueLoader(
    private val appController: AppState,
    private val item: LibraryRoute,
    private val artist: Artist,
) {
    suspend fun execute(coroutineScope: CoroutineScope) {
        // With no API client available, nothing is loaded or queued.
        val client = appController.apiClient() ?: return
        val loadedTracks = runCatching {
            // The cast throws unless the route is GenreD. runCatching turns that, like any load
            // failure, into an empty list, so nothing gets queued.
            val loadFolder = (item as LibraryRoute.GenreD).genre.name
            val selectedIds = appController.librarySelection().value.sortedSelectedIds()
            client.loadTracksByGenre(loadFolder, count = 200, offset = 0, musicFolderIds = selectedIds)
        }.getOrDefault(emptyList())
        val artistTracks = loadedTracks.filter {
            (it.artistId == artist.id || it.artist == artist.name)
        }
        // Without a match for the artist, the whole loaded list is queued.
        val queue = artistTracks.ifEmpty { loadedTracks }
        if (queue.isNotEmpty()) {
            appController.queueList(queue)
        }
    }
}
