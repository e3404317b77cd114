package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track

internal class AlbumTracksLambda(
    private val api: SubsonicApi,
) : suspend (String) -> Pair<Album, List<Track>>? {

    /**
     * A null result is passed through unchanged, so callers must handle it.
     */
    override suspend fun invoke(albumId: String): Pair<Album, List<Track>>? =
        api.getAlbumWithSongs(albumId)
}
