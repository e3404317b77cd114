/*
 * Exposes the server's playlist fetch as a suspend function value bound to one SubsonicApi
 * instance.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Playlist

internal class FetchPlaylistsLambda(
    private val api: SubsonicApi,
) : suspend () -> List<Playlist> {

    override suspend fun invoke(): List<Playlist> = api.fetchPlaylists()
}
