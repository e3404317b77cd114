/*
 * Fetches the routed album, its tracks and its disc titles from the server, gives the tracks to
 * the controller, then bundles all three.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.AlbumWithTracks

internal class AlbumWithTracksLoader(
    private val api: SubsonicApi,
    private val route: LibraryRoute.AlbumD,
    private val state: AppController,
) {
    suspend fun loadAlbumWithTracks(): AlbumWithTracks {
        val (album, tracks, discTitles) = api.loadAlbumWithDiscTitles(route.album.id)
        // The controller holds the tracks before the caller receives the result.
        state.publishAlbumTracks(tracks)
        return AlbumWithTracks(album, tracks, discTitles)
    }
}
