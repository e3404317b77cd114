package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType

/** Fetches the next page of albums from the Subsonic API, sorted alphabetically. */
class AlbumSearchPageLoader(
    private val api: SubsonicApi,
) {
    /**
     * offset counts albums, not pages: the third page with pageSize 50 starts at offset 100.
     */
    suspend fun loadAlbums(query: String, offset: Int, pageSize: Int): List<Album> {
        return api.getAlbumList(
            type = AlbumSortType.ALPHABETICAL_BY_NAME,
            size = pageSize,
            offset = offset,
            query = query,
        )
    }
}
