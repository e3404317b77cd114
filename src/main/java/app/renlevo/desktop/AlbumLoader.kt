/*
 * Loads an album either from the server, passing it to a callback, or by sorting given tracks into
 * albums. Each constructor fills only what its own path reads: server loaders use run, library
 * loaders use loadAlbums.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.LibraryIndexer
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

/** An album by its id from the server ([run]), or the library's albums in a sort ([loadAlbums]). */
internal class AlbumLoader private constructor(
    private val controller: AppController?,
    private val onLoaded: (Album) -> Unit,
    private val albumId: String,
    private val indexer: LibraryIndexer,
    private val tracks: List<Track>,
    private val sortType: AlbumSortType,
) {
    constructor(controller: AppController, onLoaded: (Album) -> Unit, albumId: String) :
        this(controller, onLoaded, albumId, LibraryIndexer, emptyList(), AlbumSortType.ALPHABETICAL_BY_NAME)

    constructor(indexer: LibraryIndexer, tracks: List<Track>, sortType: AlbumSortType) :
        this(null, {}, "", indexer, tracks, sortType)

    suspend fun run() {
                    // With no controller or no API this returns without calling onLoaded.
                    val service = controller?.subsonicApi() ?: return
                    // Failures are swallowed, and only a non-null album from the returned pair
                    // reaches onLoaded.
                    runCatching { service.getAlbumWithSongs(albumId) }.getOrNull()?.first
                        ?.let(onLoaded)
                }

    /**
     * The scope is not read.
     */
    suspend fun loadAlbums(scope: CoroutineScope): List<Album> = indexer.sortedAlbums(tracks, sortType, 200)
}
