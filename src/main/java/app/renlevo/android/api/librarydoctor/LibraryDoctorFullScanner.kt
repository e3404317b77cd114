/*
 * Builds a library report by loading every album page by page, then every track page by page,
 * switching to per-album track loading when track paging fails after its first page or finds no
 * tracks despite albums existing. Both lists drop repeated ids and keep the first copy, and
 * progress is reported after each page or album. Coroutine cancellation is checked before each
 * fetch and rethrown untouched. The collected lists and scan time go to
 * AlbumIds.AlbumIdComparator.buildReport.
 */
package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.AlbumIds
import app.renlevo.android.model.librarydoctor.LibraryDoctorReport
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class LibraryDoctorFullScanner(
    private val source: LibraryDataSource,
    pageSize: Int = 500,
    maxPages: Int = 1000,
) {
    /**
     * Clamped to at least 1 so offsets always advance and each paging loop runs at least once.
     */
    private val pageSize = pageSize.coerceAtLeast(1)
    private val maxPages = maxPages.coerceAtLeast(1)

    @Throws(LocalLibraryDeferException::class, IOException::class)
    suspend fun scan(
        scannedAt: Long,
        onProgress: (LibraryDoctorScanProgress) -> Unit,
    ): LibraryDoctorReport {
        if (source.isStopped()) throw LocalLibraryDeferException()

        val albums = mutableListOf<Album>()
        val seenAlbumIds = mutableSetOf<String>()
        for (page in 0 until maxPages) {
            currentCoroutineContext().ensureActive()
            // With pageSize 500, page 2 starts at offset 1000.
            val offset = page * pageSize
            val batch = source.fetchAlbums(offset, pageSize)
            batch.forEach { album -> if (seenAlbumIds.add(album.id)) albums += album }
            onProgress(LibraryDoctorScanProgress(LibraryDoctorScanProgress.Phase.ALBUMS, albums.size, 0))
            // A short page ends paging; a full last page costs one extra fetch that may return
            // empty.
            if (batch.size < pageSize) break
        }

        val tracks = mutableListOf<Track>()
        val seenTrackIds = mutableSetOf<String>()
        var albumTrackFallbackRequired = false
        for (page in 0 until maxPages) {
            currentCoroutineContext().ensureActive()
            val offset = page * pageSize
            val batch = try {
                source.fetchTracks(offset, pageSize)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // A failure on the first page is fatal; later failures switch to per-album loading.
                if (page == 0) throw cause
                albumTrackFallbackRequired = true
                break
            }
            addNewTracks(seenTrackIds, tracks, batch)
            onProgress(LibraryDoctorScanProgress(LibraryDoctorScanProgress.Phase.TRACKS, albums.size, tracks.size))
            if (batch.size < pageSize) break
        }

        // Fallback runs if paging broke mid-way, or if the track listing returned nothing while
        // albums exist.
        if (albumTrackFallbackRequired || (tracks.isEmpty() && albums.isNotEmpty())) {
            for (album in albums) {
                currentCoroutineContext().ensureActive()
                val batch = try {
                    source.fetchAlbumTracks(album.id)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    // One failing album adds no tracks instead of aborting the whole scan.
                    emptyList()
                }
                // Shares the seen-id set with paging, so tracks already loaded before a failure
                // are not added twice.
                addNewTracks(seenTrackIds, tracks, batch)
                onProgress(LibraryDoctorScanProgress(LibraryDoctorScanProgress.Phase.TRACKS, albums.size, tracks.size))
            }
        }

        onProgress(LibraryDoctorScanProgress(LibraryDoctorScanProgress.Phase.CHECKING, albums.size, tracks.size))
        // Progress is reported as CHECKING before the report is built from the collected lists.
        return AlbumIds.AlbumIdComparator.buildReport(albums, tracks, scannedAt)
    }

    private fun addNewTracks(seenTrackIds: MutableSet<String>, tracks: MutableList<Track>, batch: List<Track>) {
        batch.forEach { track -> if (seenTrackIds.add(track.id)) tracks += track }
    }

    companion object
}
