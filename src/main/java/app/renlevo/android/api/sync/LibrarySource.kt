package app.renlevo.android.api.sync

import app.renlevo.android.model.Album
import app.renlevo.android.model.MusicFolder
import app.renlevo.android.model.Track

/**
 * Where the mirror reads the library from. [LibrarySourceFactory] builds the implementation
 * backed by a Subsonic API.
 */
interface LibrarySource {
    /** The key identifying the library. */
    fun getLibraryId(): String

    /** Whether the server is still scanning. */
    suspend fun isScanning(): Boolean

    /** The folders the library is filed under. */
    suspend fun listMusicFolders(): List<MusicFolder>

    /** The artist index for the given folders. */
    suspend fun loadLibrarySummary(folderIds: List<String>): ArtistIndexAnswer

    /** The index status, optionally narrowed by [artistId]. */
    suspend fun loadAlbumDetail(artistId: Long?): IndexesGateAnswer

    /** One page of albums. */
    suspend fun listAlbums(
        offset: Int,
        size: Int,
        folderIds: List<String>,
    ): List<Album>

    /** One page of tracks. */
    suspend fun listTracks(
        offset: Int,
        size: Int,
        folderIds: List<String>,
    ): List<Track>

    /**
     * The kind of server, as [app.renlevo.android.model.offline.SyncPredicates] takes it: true for a
     * Subsonic server (the one [LibrarySourceFactory] builds), whose mirror is walked in full again
     * when the last run stored albums but no songs.
     */
    fun syncKey(): Boolean = true

    /** Whether a run keeps the stored baseline instead of the server's newest change time (false: the server's). */
    fun supportsChangeDetection(): Boolean = false

    /** Whether covers are synced for this library. */
    val isCoverSyncEnabled: Boolean get() = false
}
