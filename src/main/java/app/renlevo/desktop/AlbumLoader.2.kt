package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.LibraryIndexer
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

class AlbumLoader(
    private val indexer: LibraryIndexer,
    private val tracks: List<Track>,
    private val sortType: AlbumSortType
) {
    /**
     * Hands the tracks and sort type given at construction, plus a fixed 200, straight to the
     * indexer.
     */
    suspend fun loadAlbums(scope: CoroutineScope): List<Album> = indexer.sortedAlbums(tracks, sortType, 200)
}
