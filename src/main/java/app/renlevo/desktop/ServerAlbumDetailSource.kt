package app.renlevo.desktop

import app.renlevo.android.model.AlbumDetailSource
import app.renlevo.android.model.AlbumWithTracks

/**
 * The albums of the signed-in server, for the album tiles' quality badge ([app.renlevo.desktop.scenes.AlbumTileQualityRow],
 * through `LocalCurrentRecord`): the grids hold no album in view, so each album's tier is kept once loaded.
 */
class ServerAlbumDetailSource(private val controller: AppController) : AlbumDetailSource {
    override fun hasCurrentAlbum(): Boolean = false

    override fun currentAlbumId(): String = ""

    override suspend fun loadAlbumWithTracks(albumId: String): AlbumWithTracks? =
        controller.currentApi()?.getAlbumWithSongs(albumId)?.let { (album, tracks) -> AlbumWithTracks(album, tracks) }

    override suspend fun refreshAlbumWithTracks(albumId: String): AlbumWithTracks? = loadAlbumWithTracks(albumId)
}
