/*
 * Declares suspending lookups for scan status, one track, an album with its tracks, and album
 * lists; fetchAlbums returns an empty list unless overridden.
 */
package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.Album
import app.renlevo.android.model.ScanStatus
import app.renlevo.android.model.Track
import java.io.IOException

interface LibraryDoctorRepository {
	@Throws(IOException::class)
	suspend fun fetchScanStatus(): ScanStatus
	suspend fun fetchTrack(id: String): Track?
	suspend fun fetchAlbumWithTracks(id: String): Pair<Album, List<Track>>?
	suspend fun fetchAlbums(id: String): List<Album> = emptyList()
}
