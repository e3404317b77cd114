/*
 * Builds lyric-check counts for a song library in four passes: it pages songs from the backend and
 * keeps the first copy of each id, pages stored song details into a map, sorts each song by the
 * lyric files beside it, and asks the server about queued songs in groups of four. A single
 * LibraryDoctorScanState collects the counts from every pass. Each pass checks for cancellation
 * and can return that state early with finished set. onProgress receives updates for each phase.
 */
package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.AlbumIds
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive

/**
 * Scans the library for songs with local lyric files and asks the server about the rest.
 *
 * @param remoteApi Source of library songs, stored song details and server lyric checks.
 * @param lyricsParser Looks up a song's file name and the file names beside it.
 * @param pageSize Number of songs to request at once.
 * @param batchSize Maximum number of song pages to read.
 */
class LyricsLibraryScanner(
    private val remoteApi: LibraryDoctorBackend,
    private val lyricsParser: LibraryDoctorLocator,
    pageSize: Int = 500,
    batchSize: Int = 1000
) {
    /**
     * Zero or negative sizes become 1, so offsets always advance and the paging loops end.
     */
    private val pageSize = pageSize.coerceAtLeast(1)
    private val batchSize = batchSize.coerceAtLeast(1)

    private suspend fun isCancelled(): Boolean = !coroutineContext.isActive

    /**
     * Scans the library and counts the outcome of each check.
     *
     * @param onProgress Receives progress updates while songs are read and checked.
     */
    @Throws(LocalLibraryException::class)
    suspend fun scanLibrary(onProgress: (LibraryDoctorLyricsProgress) -> Unit): LibraryDoctorScanState {
        if (remoteApi.isAvailable) throw LocalLibraryException()
        val plan = LibraryDoctorScanState()
        val library = mutableListOf<Track>()
        val seen = HashSet<String>()
        // batchSize caps the number of song pages read. A page shorter than pageSize also ends the
        // loop: with pageSize 500, a 320-song page at offset 1000 is the last one.
        for (p in 0 until batchSize) {
            if (isCancelled()) {
                plan.finished = true
                return plan
            }
            val page = remoteApi.fetchTracks(p * pageSize, pageSize).orEmpty()
            for (song in AlbumIds.ordered(page)) {
                // HashSet.add returns false for an id already seen, so a repeated song keeps its
                // first position.
                if (seen.add(song.id)) library.add(song)
            }
            onProgress(LibraryDoctorLyricsProgress(LibraryDoctorLyricsProgress.LyricsPhase.READING_SONGS, library.size, 0))
            if (page.size < pageSize) break
        }
        val storedSongs = HashMap<String, LibraryDoctorStoredSong>()
        var sOffset = 0
        while (true) {
            // A null bundle ends paging. A later row with the same id overwrites the earlier one.
            val bundle = remoteApi.fetchArtistPage(sOffset, pageSize) ?: break
            if (isCancelled()) {
                plan.finished = true
                return plan
            }
            for (stored in bundle.songs) storedSongs[stored.id] = stored
            if (bundle.rowsSent < pageSize) break
            sOffset += pageSize
        }
        val safeServerMatches = mutableListOf<String>()
        for (song in library) {
            if (isCancelled()) {
                plan.finished = true
                plan.progress = safeServerMatches.size
                return plan
            }
            // pendingCount counts every song examined, including songs whose file cannot be
            // located.
            plan.pendingCount++
            try {
                val storedSong = storedSongs[song.id]
                // The stored path takes precedence over the track's own path.
                val songPath = storedSong?.path ?: song.path
                val approval = lyricsParser.locate(songPath)
                if (approval == null) {
                    plan.retryCount++
                    continue
                }
                val file = approval.fileName
                val neighbors = approval.folderEntries
                // Order matters. A timed lyric file wins over a plain one. A plain sibling or
                // embedded lyrics queues the song for the server. A song with neither is counted
                // invalid.
                if (hasSibling(TIMED_EXTENSIONS, file, neighbors)) plan.duplicateCount++
                else if (hasSibling(PLAIN_EXTENSIONS, file, neighbors)) safeServerMatches.add(song.id)
                else if (storedSong != null && storedSong.hasEmbeddedLyrics) safeServerMatches.add(song.id)
                else plan.invalidCount++
            } finally {
                // This runs in finally, so the continue above still sends one update per song.
                onProgress(
                    LibraryDoctorLyricsProgress(
                        LibraryDoctorLyricsProgress.LyricsPhase.CHECKING_SONGS,
                        plan.pendingCount,
                        library.size
                    )
                )
            }
        }
        var d = 0
        while (d < safeServerMatches.size) {
            if (isCancelled()) {
                plan.finished = true
                // progress holds how many queued songs were never asked.
                plan.progress = safeServerMatches.size - d
                return plan
            }
            // Groups hold at most four ids: 10 queued songs give groups 0–4, 4–8 and 8–10.
            val chunk = safeServerMatches.subList(d, minOf(d + 4, safeServerMatches.size))
            val checks: List<Boolean?>
            try {
                // coroutineScope waits for every check in the group. A thrown check becomes null
                // instead of failing the others.
                checks = coroutineScope {
                    // A failed check counts as null; cancellation still propagates.
                    val deferredChecks = chunk.map { songId ->
                        async {
                            try {
                                remoteApi.checkServed(songId)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                null
                            }
                        }
                    }
                    deferredChecks.awaitAll()
                }
            } catch (e: CancellationException) {
                plan.finished = true
                plan.progress = safeServerMatches.size - d
                return plan
            }
            d += chunk.size
            for (found in checks) {
                // fixedCount counts every answer. true adds to skippedCount, false to failedCount,
                // and null to missingCount.
                plan.fixedCount++
                when (found) {
                    true -> plan.skippedCount++
                    false -> plan.failedCount++
                    null -> plan.missingCount++
                }
            }
            onProgress(
                LibraryDoctorLyricsProgress(
                    LibraryDoctorLyricsProgress.LyricsPhase.ASKING_SERVER,
                    d,
                    safeServerMatches.size
                )
            )
        }
        return plan
    }

    companion object {
        // Lyric file extensions looked for beside a song file.
        private val TIMED_EXTENSIONS = listOf(".ttml", ".elrc", ".yaml", ".yml")
        private val PLAIN_EXTENSIONS = listOf(".lrc", ".srt", ".txt")

        fun hasSibling(
            extensions: List<String>,
            songFile: String,
            neighbors: List<String>
        ): Boolean {
            // Only the last extension is stripped, and the match ignores case: "Song.MP3" matches
            // a neighbor "song.lrc". A name without a dot is used whole.
            val dot = songFile.lastIndexOf('.')
            val base = if (dot < 0) songFile else songFile.take(dot)
            val lowerCase = base.lowercase()
            val lowerCaseNeighbors = neighbors.mapTo(HashSet()) { it.lowercase() }
            return extensions.any { lowerCaseNeighbors.contains(lowerCase + it) }
        }
    }
}
