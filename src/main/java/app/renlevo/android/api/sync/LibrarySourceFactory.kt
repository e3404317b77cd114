/*
 * Adapts a SubsonicApi to LibrarySource through an anonymous object, where each member forwards to
 * one api call, except track pages, which go through a TrackSearchClient. Only the folder listing
 * wraps its call in runCatching.
 */
package app.renlevo.android.api.sync

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TrackSearchClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.MusicFolder
import app.renlevo.android.model.Track
import java.util.concurrent.CancellationException

/** Builds the [LibrarySource] backed by a [SubsonicApi]. */
internal object LibrarySourceFactory {
    /**
     * A new source is built on each call, and it keeps the interface defaults for syncKey (true)
     * and supportsChangeDetection (false).
     */
    fun create(api: SubsonicApi): LibrarySource =
        object : LibrarySource {
            // Built once per created source and shared by every listTracks call on it.
            private val trackSearchClient = TrackSearchClient(api)

            override fun getLibraryId(): String = api.cacheKey

            // Replaces the interface default of false with whatever api.needsSync() reports.
            override val isCoverSyncEnabled: Boolean get() = api.needsSync()

            override suspend fun loadAlbumDetail(artistId: Long?): IndexesGateAnswer =
                api.fetchIndexStatus(artistId)

            // A null scan status counts as not scanning.
            override suspend fun isScanning(): Boolean = api.getScanStatus()?.scanning ?: false

            // Cancellation is rethrown; any other failure yields an empty list.
            override suspend fun listMusicFolders(): List<MusicFolder> =
                runCatching { api.fetchMusicFolders() }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrDefault(emptyList())

            override suspend fun loadLibrarySummary(folderIds: List<String>): ArtistIndexAnswer =
                api.fetchArtistIndex(folderIds)

            // Every page is requested in alphabetical-by-name order, so every offset refers to the
            // same ordering.
            override suspend fun listAlbums(
                offset: Int,
                size: Int,
                folderIds: List<String>,
            ): List<Album> =
                api.fetchAlbumList(
                    type = AlbumSortType.ALPHABETICAL_BY_NAME,
                    size = size,
                    offset = offset,
                    musicFolderIds = folderIds,
                )

            override suspend fun listTracks(
                offset: Int,
                size: Int,
                folderIds: List<String>,
            ): List<Track> = trackSearchClient.loadTracks(offset, size, folderIds)
        }
}
