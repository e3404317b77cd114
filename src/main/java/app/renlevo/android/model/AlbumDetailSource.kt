/*
 * Suspending contract for the current album id and for loading or refreshing an album with its
 * tracks.
 */
package app.renlevo.android.model

interface AlbumDetailSource {
    fun hasCurrentAlbum(): Boolean
    fun currentAlbumId(): String
    suspend fun loadAlbumWithTracks(albumId: String): AlbumWithTracks?
    suspend fun refreshAlbumWithTracks(albumId: String): AlbumWithTracks?
}
