/*
 * Loads one page of albums by passing its API, offset and limit to the controller.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album

class AlbumPager(private val controller: AppController, private val api: SubsonicApi) {
    suspend fun load(offset: Int, limit: Int): List<Album> =
        controller.loadAlbumPage(api, offset, limit)
}
