/*
 * Serves LibraryDoctorRepository by passing each call straight to SubsonicApi, with two changes: a
 * null scan status becomes an IOException, and artist lookups return only their album list.
 */
package app.renlevo.android.api.librarydoctor

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.Track
import java.io.IOException

/**
 * [LibraryDoctorRepository] that calls the existing [SubsonicApi] directly.
 */
class SubsonicLibraryDoctorRepository(private val api: SubsonicApi) : LibraryDoctorRepository {

    @Throws(IOException::class)
    override suspend fun fetchScanStatus(): ScanStatus =
        api.getScanStatus() ?: throw IOException("getScanStatus did not answer")

    override suspend fun fetchTrack(id: String): Track =
        api.loadTrack(id)

    override suspend fun fetchAlbumWithTracks(id: String): Pair<Album, List<Track>> =
        api.getAlbumWithSongs(id)

    /**
     * getArtistWithAlbums returns a pair; only its second element, the album list, is returned,
     * and the first is dropped.
     */
    override suspend fun fetchAlbums(artistId: String): List<Album> =
        api.getArtistWithAlbums(artistId).second
}
