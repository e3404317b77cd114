/*
 * Adapts the album paging contract to a by-genre album list request, with the folders and genre
 * fixed at construction and only size and offset changing per call.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumRepository
import app.renlevo.android.model.AlbumSortType

/** Pages through the albums of one genre within the given music folders. */
internal class GenreAlbumPageSource(
    private val api: SubsonicApi,
    private val folders: List<String>,
    private val genre: String,
) : AlbumRepository.AlbumQuery {
    /**
     * No cursor is kept here, so each next page needs the caller to advance the offset itself.
     */
    override suspend fun fetchAlbums(size: Int, offset: Int): List<Album> =
        api.fetchAlbumList(
            type = AlbumSortType.BY_GENRE,
            size = size,
            offset = offset,
            musicFolderIds = folders,
            genreName = genre,
        )
}
