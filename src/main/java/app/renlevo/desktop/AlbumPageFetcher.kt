package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumDecades
import app.renlevo.android.model.AlbumSortType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches albums for the Albums tab's library-stats collection pass ([loadAlbumPage]), and pages through albums ([fetchAlbums]):
 *  with [useServer] set the local library is loaded, filtered to the chosen year range and paged here; otherwise the server's
 *  album list is requested page by page. */
class AlbumPageFetcher private constructor(
    private val api: SubsonicApi?,
    private val useServer: Boolean,
    private val yearRange: AlbumDecades.YearRange?,
    private val genres: List<String>,
    private val vm: DesktopViewModel?,
    private val folderIds: List<String> = emptyList(),
) : AlbumDecades.AlbumPageSource {
    constructor(api: SubsonicApi) : this(api, false, null, emptyList(), null)

    constructor(useServer: Boolean, yearRange: AlbumDecades.YearRange?, api: SubsonicApi?, genres: List<String>, vm: DesktopViewModel, folderIds: List<String> = emptyList()) :
        this(api, useServer, yearRange, genres, vm, folderIds)

    /**
     * Returns up to 200 albums from offset, alphabetical by name, with no search query.
     */
    suspend fun loadAlbumPage(offset: Int): List<Album> =
        checkNotNull(api).getAlbumList(
            type = AlbumSortType.ALPHABETICAL_BY_NAME,
            size = PAGE_FETCH_SIZE,
            offset = offset,
        )

    override suspend fun fetchAlbums(offset: Int, size: Int): List<Album> {
        if (useServer) {
            val all = withContext(Dispatchers.Default) {
                LibraryAlbumsByReleaseDate(checkNotNull(vm)).loadAlbums()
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
            fromYear = yearRange?.from ?: 9999, toYear = yearRange?.to ?: 0, genres = genres, folderIds = folderIds,
        )
    }

    companion object {
        private const val PAGE_FETCH_SIZE = 200
    }
}
