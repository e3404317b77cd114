package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album

internal class AlbumPageLoader(
    private val state: AppController,
    private val api: SubsonicApi,
) {
    /**
     * offset and limit pass through unchanged to the controller's page loader.
     */
    suspend fun fetchAlbums(offset: Int, limit: Int): List<Album> =
        state.loadAlbumPage(api, offset, limit)
}
