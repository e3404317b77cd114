/*
 * Loads one page of albums sorted by release date by passing its API, the offset and the limit to
 * the controller's sorted fetch.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType

class AlbumsByReleaseDateLoader(
    private val controller: AppController,
    private val api: SubsonicApi,
) {
    suspend fun load(offset: Int, limit: Int): List<Album> =
        controller.fetchAlbumsSorted(api, AlbumSortType.BY_RELEASE_DATE, offset, limit)
}
