/*
 * Builds an album with its tracks from an already loaded track list when there is one; otherwise
 * it runs the supplied loader.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AlbumWithTracks
import app.renlevo.android.model.LibraryIndexer
import app.renlevo.android.model.Track

internal class AlbumTracksFallback(
    private val tracks: List<Track>?,
    private val fallback: suspend () -> AlbumWithTracks,
    private val route: LibraryRoute.AlbumD,
) {
    /**
     * Only a null list leads to the fallback; an empty list is still handed to the indexer.
     */
    suspend fun loadAlbumTracks(): AlbumWithTracks =
        tracks?.let { allTracks ->
            LibraryIndexer.albumWithTracks(allTracks, route.album.id)
        } ?: fallback()
}
