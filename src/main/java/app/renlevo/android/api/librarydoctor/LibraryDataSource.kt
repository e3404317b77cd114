/*
 * Declares the paged album and track reads and the per-album track read a library scan uses, plus
 * a stop check.
 */
package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import java.io.IOException

interface LibraryDataSource {
    @Throws(IOException::class)
    suspend fun fetchAlbums(offset: Int, limit: Int): List<Album>

    @Throws(IOException::class)
    suspend fun fetchTracks(offset: Int, limit: Int): List<Track>

    @Throws(IOException::class)
    suspend fun fetchAlbumTracks(albumId: String): List<Track>

    /**
     * When true before a scan starts, the full scanner defers without fetching anything.
     */
    fun isStopped(): Boolean
}
