package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumDecades
import app.renlevo.android.model.AlbumSortType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pages through albums. With [useServer] set the local library is loaded, filtered to the
 *  chosen year range and paged here; otherwise the server's album list is requested page by page. */
internal class AlbumPageFetcher(
    private val useServer: Boolean,
    private val yearRange: AlbumDecades.YearRange?,
    private val api: SubsonicApi?,
    private val genres: List<String>,
    private val vm: DesktopViewModel,
) : AlbumDecades.AlbumPageSource {
    override suspend fun fetchAlbums(offset: Int, size: Int): List<Album> {
        if (useServer) {
            val all = withContext(Dispatchers.Default) {
                LoadAlbumsLambda(vm).loadAlbums()
            }
            val inRange = if (yearRange == null) all else AlbumDecades.albumsInRange(all, yearRange)
            // Paging is done on the filtered list. For example, offset 40 and size 20 give items
            // 40..59, or an empty list when offset is past the end.
            return inRange.drop(offset).take(size)
        }
        // Fails with IllegalStateException when no client is available.
        val client = api ?: error("Not connected to a server.")
        // Without a year range, fixed fromYear and toYear bounds are sent instead.
        return client.getAlbumList(
            type = AlbumSortType.BY_RELEASE_DATE, count = size, offset = offset,
            fromYear = yearRange?.from ?: 9999, toYear = yearRange?.to ?: 0, genres = genres,
        )
    }
}
