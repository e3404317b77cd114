package app.renlevo.android.api.librarydoctor

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TrackSearchClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.Track

/**
 * [LibraryDataSource] which walks the library by album, sorted alphabetically by name.
 * Track paging is done by [TrackSearchClient].
 *
 * @param api The [SubsonicApi] which supplies albums, album tracks and tracks from the server.
 */
class LibraryDoctorAlbumSource(
    private val api: SubsonicApi,
    private val fallbackEnabled: Boolean = false,
) : LibraryDataSource {

    /**
     * Mirrors the constructor flag; nothing in this class changes it.
     */
    override fun isStopped(): Boolean = fallbackEnabled

    /**
     * getAlbumList takes size before offset, the reverse of this method's parameters.
     */
    override suspend fun fetchAlbums(offset: Int, size: Int): List<Album> =
        api.getAlbumList(AlbumSortType.ALPHABETICAL_BY_NAME, size, offset)

    override suspend fun fetchTracks(offset: Int, size: Int): List<Track> =
        trackPager.loadTracks(offset, size, emptyList())

    /**
     * The album from the pair is dropped; only its tracks are returned.
     */
    override suspend fun fetchAlbumTracks(id: String): List<Track> =
        api.getAlbumWithSongs(id).second

    /** One reusable pager for scanning the whole library in sequence. */
    private val trackPager = TrackSearchClient(api)
}
