package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType

/** Fetches albums for the Albums tab's library-stats collection pass. */
class AlbumPageFetcher(
    private val api: SubsonicApi,
) {
    /**
     * Returns up to 200 albums from offset, alphabetical by name, with no search query.
     */
    suspend fun loadAlbumPage(offset: Int): List<Album> =
        api.getAlbumList(
            type = AlbumSortType.ALPHABETICAL_BY_NAME,
            size = PAGE_FETCH_SIZE,
            offset = offset,
        )

    companion object {
        private const val PAGE_FETCH_SIZE = 200
    }
}
