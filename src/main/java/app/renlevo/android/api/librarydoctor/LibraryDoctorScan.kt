package app.renlevo.android.api.librarydoctor

import app.renlevo.android.api.LrcLibRowLookup
import app.renlevo.android.api.LyricsService
import app.renlevo.android.api.librarydoctor.LibraryDoctorLyricsProgress.LyricsPhase
import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.AlbumIdComparator
import app.renlevo.android.model.librarydoctor.DoctorTrack
import app.renlevo.android.model.librarydoctor.LookupResult
import app.renlevo.android.model.librarydoctor.LrcLibLookupResult
import app.renlevo.android.model.librarydoctor.LyricsLeftOut
import app.renlevo.android.model.librarydoctor.LyricsLookupOutcome
import app.renlevo.android.model.librarydoctor.LyricsMatcher
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * The Doctor's lyrics scan: reads every song of the library page by page, works out which songs
 * have no lyrics the server serves, and looks the remaining ones up one at a time.
 *
 * Cancellation is checked between steps; a cancelled scan returns the state gathered so far,
 * marked as finished, with the number of songs it did not get to look up.
 */
class LibraryDoctorScan(
    private val trackSource: LibraryDoctorBackend,
    private val fileNameParser: LibraryDoctorLocator,
    private val lrcLibLookup: LyricsService = LrcLibRowLookup(),
    batchSizeSetting: Int = 500,
    maxPagesSetting: Int = 1000,
    private val retryDelayMillis: Long = 300L,
    private val delayFunction: suspend (Long) -> Unit = { delay(it) },
) {
    private val batchSize = maxOf(1, batchSizeSetting)
    // Caps the walk at maxPages * batchSize songs, e.g. 1000 * 500 = 500,000 with the defaults,
    // even if the server keeps sending full pages.
    private val maxPages = maxOf(1, maxPagesSetting)

    // Only polls the scan's own job, so the caller gets the partial state back instead of a thrown
    // cancellation.
    private suspend fun isCancelled(): Boolean = !coroutineContext.isActive

    suspend fun scan(onProgress: (LibraryDoctorLyricsProgress) -> Unit): LyricsState {
        if (trackSource.isAvailable) throw LocalLibraryException()

        val state = LyricsState()

        // The whole walk first: every page is read before anything is matched, and a song that
        // appears on two pages is one song, not two.
        val tracks = ArrayList<Track>()
        // Keyed by track id. The first copy seen wins, in the order AlbumIdComparator gives within
        // its page, and later duplicates are dropped.
        val seen = HashSet<String>()
        var pageIndex = 0
        while (pageIndex < maxPages) {
            if (isCancelled()) {
                state.finished = true
                return state
            }
            // The offset is in songs, not pages: page 2 with a batch of 500 starts at 1000.
            val pageTracks = trackSource.fetchTracks(pageIndex * batchSize, batchSize).orEmpty()
            for (track in AlbumIdComparator.orderTracks(pageTracks)) {
                if (seen.add(track.id)) {
                    tracks.add(track)
                }
            }
            // Total is 0 here because the song count is not known until the last page arrives.
            onProgress(
                LibraryDoctorLyricsProgress(
                    phase = LyricsPhase.READING_SONGS,
                    done = tracks.size,
                    total = 0,
                )
            )
            // A page the server did not fill is the last one.
            if (pageTracks.size < batchSize) break
            pageIndex++
        }

        // The stored rows are optional: without them the first page comes back null and the scan
        // goes on with no stored answers.
        var lyricsByTrackId: MutableMap<String, LibraryDoctorStoredSong>? = null
        var storedOffset = 0
        // Null here, unlike an empty map, means there are no stored rows at all, so
        // lyricsByTrackId stays null and the re-ask step below is skipped.
        var page = trackSource.fetchArtistPage(storedOffset, batchSize)
        if (page != null) {
            val byId = HashMap<String, LibraryDoctorStoredSong>()
            while (page != null) {
                if (isCancelled()) {
                    state.finished = true
                    return state
                }
                for (song in page.songs) {
                    // A song id repeated on a later page replaces the earlier row.
                    byId[song.id] = song
                }
                // The end of the stored rows is judged by rowsSent, not by how many songs the page
                // held.
                if (page.rowsSent < batchSize) break
                storedOffset += batchSize
                page = trackSource.fetchArtistPage(storedOffset, batchSize)
            }
            lyricsByTrackId = byId
        }

        var candidates = mutableListOf<DoctorTrack>()

        var offset = 0
        while (offset < tracks.size) {
            if (isCancelled()) {
                state.finished = true
                state.lrclibFound = candidates.size
                return state
            }
            // A view over the collected list. The offset advances by the actual slice size, so the
            // last slice may be shorter than a batch.
            val pageTracks = tracks.subList(offset, minOf(offset + batchSize, tracks.size))
            offset += pageTracks.size
            // One locate per song, reused below.
            val fileByTrackId = HashMap<String, Pair<LibraryDoctorLyricsLocatedFile, String?>>()
            val pagePathIds = mutableListOf<String>()
            for (track in pageTracks) {
                // The stored row's file path wins over the track's own path.
                val path = lyricsByTrackId?.get(track.id)?.path ?: track.path
                val located = fileNameParser.locate(path)
                if (located != null) {
                    fileByTrackId[track.id] = located to path
                } else if (lyricsByTrackId?.get(track.id) == null) {
                    pagePathIds.add(track.id)
                }
            }
            // Songs that could not be located and have no stored row get their paths asked for
            // in one request per page.
            if (pagePathIds.isNotEmpty()) {
                val pathByTrackId = trackSource.fetchLyricsByPath(pagePathIds).orEmpty()
                for (trackId in pagePathIds) {
                    // A song with no path returned, or one that still cannot be located, keeps no
                    // file and is counted under serverAsked.
                    val path = pathByTrackId[trackId] ?: continue
                    val file = fileNameParser.locate(path) ?: continue
                    fileByTrackId[trackId] = file to path
                }
            }
            for (track in pageTracks) {
            if (isCancelled()) {
                state.finished = true
                state.lrclibFound = candidates.size
                return state
            }
            // Counted before the try, so the progress reported in finally has advanced for every
            // song, even one whose check threw.
            state.songsRead++
            try {
            val located = fileByTrackId[track.id]
            if (located == null) {
                // No file could be found for the song, so it cannot be judged here.
                state.serverAsked++
            } else {
                val (file, fileCredit) = located
                if (LyricsMatcher.containsIgnoreCase(file.fileName, file.folderEntries)) {
                    state.songsChecked++
                } else {
                val doctorTrack = DoctorTrack(
                    trackId = track.id,
                    title = track.title,
                    artist = track.artist.orEmpty(),
                    album = track.album,
                    durationSeconds = track.duration,
                    folderLabel = file.audioPath,
                    folderPath = file.relativePath,
                )
                // A song with a stored row is judged from that row; any other song is asked of the
                // server, and a failed request leaves it without an answer.
                val stored = lyricsByTrackId?.get(track.id)
                val served: Boolean? = if (stored != null) {
                    stored.hasEmbeddedLyrics ||
                        LibraryDoctorStoredSong.hasSupportedExtension(file.fileName, file.folderEntries)
                } else {
                    try {
                        trackSource.isServed(track.id)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                }
                when (served) {
                    true -> state.songsChecked++
                    null -> {
                        // The server did not answer, so the song is listed rather than searched.
                        state.unfixable.add(LyricsLeftOut(doctorTrack, LyricsLookupOutcome.SERVER_DID_NOT_ANSWER))
                    }
                    false -> {
                        // Only a song whose file name matches the path the server credits it with,
                        // and whose title, artist and length are known, is searched for.
                        if (LyricsMatcher.matchesLastArtist(file.fileName, fileCredit)) {
                            if (doctorTrack.title.isNotBlank()
                                && doctorTrack.artist.isNotBlank()
                                && (doctorTrack.durationSeconds ?: 0) > 0
                            ) {
                                candidates.add(doctorTrack)
                            } else {
                                state.unfixable.add(LyricsLeftOut(doctorTrack, LyricsLookupOutcome.MISSING_SONG_DETAILS))
                            }
                        } else {
                            state.unfixable.add(LyricsLeftOut(doctorTrack, LyricsLookupOutcome.FILE_NAME_NOT_THE_SERVERS))
                        }
                    }
                }
                }
            }
            } finally {
                // Reported for every song, including one whose check threw.
                onProgress(
                    LibraryDoctorLyricsProgress(
                        phase = LyricsPhase.CHECKING_SONGS,
                        done = state.songsRead,
                        total = tracks.size,
                    )
                )
            }
            } // for (track in pageTracks)
        } // while (offset < tracks.size)

        // With stored rows available, candidates that have a row are asked of the server once
        // more; the ones it serves are dropped from the search.
        if (lyricsByTrackId != null) {
            val candidateIds = candidates.map { it.trackId }
            val needProbe = candidates.filter { lyricsByTrackId.containsKey(it.trackId) }
            // Starts with every candidate, including those with no stored row, so only songs the
            // server confirms are removed.
            val unprobed = candidateIds.toMutableSet()
            var probed = 0
            // Four requests at a time.
            val probeWindow = 4
            while (probed < needProbe.size) {
                if (isCancelled()) {
                    state.finished = true
                    // Reports the candidates not yet ruled out, which includes windows that were
                    // never asked.
                    state.lrclibFound = unprobed.size
                    return state
                }
                val window = needProbe.subList(probed, minOf(probed + probeWindow, needProbe.size))
                probed += window.size
                // A failed request counts as "not served" for that song alone.
                val landed: List<String> = coroutineScope {
                    window
                        .map { candidate ->
                            async {
                                val served = try {
                                    trackSource.isServed(candidate.trackId)
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    false
                                }
                                candidate.trackId.takeIf { served }
                            }
                        }
                        .awaitAll()
                        .filterNotNull()
                }
                unprobed.removeAll(landed.toSet())
                state.lrclibAsked += landed.size
                onProgress(
                    LibraryDoctorLyricsProgress(
                        phase = LyricsPhase.ASKING_SERVER,
                        done = probed,
                        total = needProbe.size,
                    )
                )
            }
            // Filtering keeps the candidates in their original order.
            candidates = candidates.filter { unprobed.contains(it.trackId) }.toMutableList()
        }

        for ((index, candidate) in candidates.withIndex()) {
            if (isCancelled()) {
                state.finished = true
                // With 10 candidates and a cancellation at index 3, 7 songs are reported as not
                // looked up.
                state.lrclibFound = candidates.size - index
                return state
            }

            val outcome: LrcLibLookupResult = lrcLibLookup.search(
                candidate.title,
                candidate.artist,
                candidate.album.orEmpty(),
                candidate.durationSeconds,
            )
            when (val verdict = LyricsMatcher.classify(candidate, outcome)) {
                is LookupResult.Write -> state.songs.add(verdict.found)
                is LookupResult.LeftOut -> state.unfixable.add(LyricsLeftOut(candidate, verdict.reason))
            }
            onProgress(
                LibraryDoctorLyricsProgress(
                    phase = LyricsPhase.ASKING_LRCLIB,
                    done = index + 1,
                    total = candidates.size,
                )
            )

            // No wait after the last lookup.
            if (index + 1 < candidates.size) {
                // Spacing between lookups; a cancellation during the wait ends the scan.
                try {
                    delayFunction(retryDelayMillis)
                } catch (e: CancellationException) {
                    state.finished = true
                    // With 10 candidates and a wait cancelled after index 3, the remaining 6 are
                    // reported.
                    state.lrclibFound = candidates.size - index - 1
                    return state
                }
                // Checked again because an injected delayFunction may return normally even after
                // the job was cancelled.
                if (isCancelled()) {
                    state.finished = true
                    state.lrclibFound = candidates.size - index - 1
                    return state
                }
            }
        }

        return state
    }

    companion object
}
