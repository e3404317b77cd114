package app.renlevo.android.api.librarydoctor

import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.AlbumIds
import app.renlevo.android.model.librarydoctor.ArtworkFinder
import app.renlevo.android.model.librarydoctor.DeezerApi
import app.renlevo.android.model.librarydoctor.DeezerApi.SearchResult
import app.renlevo.android.model.librarydoctor.LibraryDoctor
import app.renlevo.android.model.librarydoctor.LyricsMatcher
import app.renlevo.android.model.librarydoctor.PlaceholderClassifier
import app.renlevo.android.model.librarydoctor.PlaceholderType
import app.renlevo.android.model.librarydoctor.RawResponse
import java.text.Collator
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The artist image Doctor's read-only scan. This pass DETECTS only: nothing
 * is written here. It reads the library's songs, joins every album to the
 * folders its songs live in, builds one plan per artist and asks Deezer about
 * every artist whose folder could take an image.
 *
 * @param trackSource the library to read; a source that reports itself
 *   unusable for this pass is refused up front.
 * @param imageStore the store the folders are located, listed and read in.
 * @param fetcher the GET transport for Deezer: (url, user agent) -> response.
 * @param bytesToInts decodes image bytes to pixels for placeholder detection;
 *   the default decodes nothing.
 */
class LibraryDoctorArtistImageFinder(
    private val trackSource: LibraryDoctorBackend,
    private val imageStore: LibraryDoctorFileSource,
    private val fetcher: suspend (String, String) -> RawResponse,
    private val bytesToInts: (ByteArray) -> IntArray? = { null },
    pageSize: Int = 500,
    maxPages: Int = 1000,
    private val delayMs: Long = 350L,
    private val delayer: suspend (Long) -> Unit = { delay(it) },
) {
    // A non-positive page size or page count is clamped to one.
    private val pageSize = maxOf(1, pageSize)
    private val maxPages = maxOf(1, maxPages)

    /**
     * Run the pass. [onProgress] tells the running screen where the pass is;
     * it is always called from the suspend context, so it may set UI state.
     */
    suspend fun run(
        onProgress: (LibraryDoctorArtistImageProgress) -> Unit,
    ): ArtistImageState {
        if (trackSource.isAvailable) throw LocalLibraryException()
        val state = ArtistImageState()

        // ── Head sweep: read-only, so a red tick needs no trace to undo. ──
        val tracks = mutableListOf<Track>()
        // A track id seen on an earlier page is kept only once, so overlapping pages cannot add a
        // song twice.
        val seenTrackIds = HashSet<String>()
        var sweepOffset = 0
        var sweptPages = 0
        // The sweep stops after maxPages pages even if more remain, so at most pageSize * maxPages
        // rows are read (500 * 1000 = 500,000 with the defaults).
        while (sweptPages < maxPages) {
            if (isCancelled()) {
                state.running = true
                return state
            }
            val page = trackSource.fetchTracks(sweepOffset, pageSize).orEmpty()
            for (track in AlbumIds.usableTracks(page)) {
                if (seenTrackIds.add(track.id)) tracks.add(track)
            }
            // The total is unknown while songs are still being read, so it is reported as 0.
            onProgress(LibraryDoctorArtistImageProgress(
                LibraryDoctorArtistImageProgress.ArtistImagePhase.READING_SONGS,
                done = tracks.size, total = 0))
            // The break tests the raw page size, not the filtered count, so dropping unusable
            // tracks never ends the sweep early.
            if (page.size < pageSize) break
            sweepOffset += pageSize
            sweptPages += 1
        }

        // ── Join songs to their stored file paths. ──
        val songPaths = HashMap<String, String>()
        var storedSongSuccess = false
        var storedSongOffset = 0
        var page = trackSource.fetchArtistPage(storedSongOffset, pageSize)
        // Success depends only on the first page; a null on a later page ends the loop and leaves
        // a partial map that still counts as success.
        if (page != null) storedSongSuccess = true
        while (page != null) {
            if (isCancelled()) {
                state.running = true
                return state
            }
            // A song id sent again on a later page overwrites the earlier path.
            for (song in page.songs) songPaths[song.id] = song.path
            if (page.rowsSent < pageSize) break
            storedSongOffset += pageSize
            page = trackSource.fetchArtistPage(storedSongOffset, pageSize)
        }

        // An album is covered by ANY of its songs' folders.
        val albumToFolders = HashMap<String, MutableSet<String>>()
        val albumToArtists = HashMap<String, List<String>>()
        val artistNames = HashMap<String, String>()
        val strictSourceTracks = mutableListOf<Track>()
        for ((i, track) in tracks.withIndex()) {
            // Cancellation is checked only every 200 tracks (i = 0, 200, 400, ...).
            if (i % 200 == 0 && isCancelled()) {
                state.running = true
                return state
            }
            val albumId = track.albumId ?: continue
            // Entries without an artist id have nothing to short-circuit.
            val artists = track.albumArtists.mapNotNull { a -> a.id?.let { it to a.name } }
            if (artists.isEmpty()) continue
            artists.forEach { (artistId, name) ->
                artistNames.putIfAbsent(artistId, name)
            }
            // The first track seen for an album decides that album's artist list.
            albumToArtists.putIfAbsent(albumId, artists.map { it.first })
            // The stored file path wins over the track's own path when both exist.
            val filePath = songPaths[track.id] ?: track.path
            val located = imageStore.locate(filePath)
            if (located != null) {
                albumToFolders.getOrPut(albumId) { HashSet() }
                    .add(toKey(located.relativePath))
            } else if (!storedSongSuccess) {
                strictSourceTracks.add(track)
            } else {
                state.failed += 1
            }
        }

        // Without the stored song paths, songs whose track path could not be
        // located are looked up again in batches.
        var strictSourceStart = 0
        while (strictSourceStart < strictSourceTracks.size) {
            if (isCancelled()) {
                state.running = true
                return state
            }
            // Batches hold pageSize tracks, so 1200 tracks with a page size of 500 are sent as
            // 500, 500 and 200.
            val batch = strictSourceTracks.subList(
                strictSourceStart,
                minOf(strictSourceStart + pageSize, strictSourceTracks.size),
            )
            strictSourceStart += batch.size
            val strictPaths = trackSource.fetchLyricsByPath(batch.map { it.id }).orEmpty()
            for (track in batch) {
                val albumId = track.albumId
                val strictPath = strictPaths[track.id]
                val strictLocated = strictPath?.let { imageStore.locate(it) }
                if (albumId != null && strictLocated != null) {
                    albumToFolders.getOrPut(albumId) { HashSet() }
                        .add(toKey(strictLocated.relativePath))
                } else {
                    state.failed += 1
                }
            }
        }

        // ── Plans, sorted by artist name. ──
        val collator = Collator.getInstance(Locale.ROOT).apply { strength = Collator.SECONDARY }
        // Album ids are sorted so buildPlans always receives the albums in the same order.
        val plans = LibraryDoctor.buildPlans(
            albumToFolders.keys
                .sorted()
                .map { albumId ->
                    LibraryDoctor.AlbumFolders(
                        albumId,
                        albumToArtists[albumId] ?: emptyList(),
                        (albumToFolders[albumId] ?: emptySet()).sorted(),
                    )
                },
        )
            // Artists credited only as the unknown-artist placeholder get no plan.
            .filterKeys { artistNames[it] != "[Unknown Artist]" }
            .values.sortedWith { a, b ->
                collator.compare(artistNames[a.artistId] ?: "", artistNames[b.artistId] ?: "")
            }

        // The cache also keeps null listings; containsKey separates "listed, got null" from "not
        // listed yet", so a failing folder is listed only once.
        val folderListings = HashMap<String, List<String>?>()
        fun listing(folder: String): List<String>? {
            if (folderListings.containsKey(folder)) return folderListings[folder]
            return imageStore.listFiles(folder).also { folderListings[folder] = it }
        }

        // Null results are cached too, so an unreadable or unclassified file is read only once.
        val placeholderKinds = HashMap<String, PlaceholderType?>()
        fun placeholderKind(relativePath: String): PlaceholderType? {
            if (placeholderKinds.containsKey(relativePath)) {
                return placeholderKinds[relativePath]
            }
            // A file that cannot be read is never classified.
            val bytes = imageStore.readFile(relativePath)
            return (bytes?.let { PlaceholderClassifier.classify(it, bytesToInts) })
                .also { placeholderKinds[relativePath] = it }
        }

        // ── Assess every plan; only the search pass touches Deezer. ──
        val items = mutableListOf<LibraryDoctorArtistImageCandidate>()
        // The finally block reports progress on every exit path, including the continue after a
        // skip, a fixed artist or a refusal.
        for ((index, plan) in plans.withIndex()) {
            if (isCancelled()) {
                state.running = true
                return state
            }
            try {
                val folder = plan.folder
                // A plan without a folder is counted as skipped, not as processed.
                if (folder == null) { state.skipped++; continue }
                state.processed++
                val name = artistNames[plan.artistId] ?: plan.artistId
                // Every image already in the folder must be a readable
                // placeholder; any other image leaves the artist alone.
                val images = (listing(folder) ?: emptyList())
                    .filter { ArtworkFinder.isArtistImage(it) }
                val placeholders = HashMap<String, String>()
                var hasOtherImage = false
                for (file in images) {
                    val path = ArtworkFinder.joinPath(folder, file)
                    // Only files classified as placeholders are read again for hashing; an
                    // unreadable or non-placeholder image counts as another image.
                    val bytes = if (placeholderKind(path) != null) imageStore.readFile(path) else null
                    if (bytes != null) {
                        placeholders[file] = LyricsMatcher.sha256Hex(bytes)
                        continue
                    }
                    hasOtherImage = true
                }
                if (hasOtherImage) {
                    state.fixed++
                    continue
                }
                val found = ArtworkFinder.findArtwork(folder, plan.albumFolders, ::listing)
                val status: ArtistImageStatus
                if (found != null) {
                    val kind = placeholderKind(found.relativePath)
                    // Artwork that is not a placeholder means the artist already has a real image,
                    // so it is counted as fixed.
                    if (kind == null) {
                        state.fixed++
                        continue
                    }
                    status = ArtistImageStatus.Placeholder(
                        kind = kind,
                        relativePath = found.relativePath,
                        inArtistFolder = found.inArtistFolder,
                    )
                } else {
                    status = ArtistImageStatus.Missing
                }
                // The refusal is checked after the status is known, so the refused entry records
                // what was found.
                val refusal = plan.refusal
                if (refusal != null) {
                    state.unfixable.add(LibraryDoctorArtistImageUnfixable(plan.artistId, name, folder, status, refusal))
                    continue
                }
                items.add(LibraryDoctorArtistImageCandidate(
                    plan.artistId, name, folder, status, placeholders, ArtistLookupResult.NotAsked,
                ))
            } finally {
                onProgress(LibraryDoctorArtistImageProgress(
                    LibraryDoctorArtistImageProgress.ArtistImagePhase.CHECKING_ARTISTS,
                    done = index + 1, total = plans.size))
            }
        }

        // ── Search pass: one artist request per candidate, spaced. ──
        for (i in items.indices) {
            if (isCancelled()) {
                state.running = true
                // Item i has not been asked yet, so it counts toward notAsked: with 10 items and
                // cancellation at i = 3, notAsked is 7.
                state.total = items.size - i
                state.items = items.toList()
                return state
            }
            when (val decision = requestArtist(items[i].artistName)) {
                is StepDecision.Proposal ->
                    items[i] = items[i].copy(proposal = decision.proposal)
                StepDecision.Stop -> {
                    items[i] = items[i].copy(proposal = ArtistLookupResult.LookupFailed)
                    state.done = true
                    // Item i counts as asked, so only the items after it are left out: with 10
                    // items and a stop at i = 3, notAsked is 6.
                    state.total = items.size - i - 1
                }
            }
            onProgress(LibraryDoctorArtistImageProgress(
                LibraryDoctorArtistImageProgress.ArtistImagePhase.ASKING_DEEZER,
                done = i + 1, total = items.size))
            // No delay follows the last request or a rate-limit stop.
            if (state.done || i + 1 >= items.size) break
            if (isCancelled()) {
                state.running = true
                state.total = items.size - i - 1
                state.items = items.toList()
                return state
            }
            // Cancellation during the spacing delay returns a deferred result instead of
            // propagating.
            try {
                delayer(delayMs)
            } catch (e: CancellationException) {
                state.running = true
                state.total = items.size - i - 1
                state.items = items.toList()
                return state
            }
        }
        state.items = items.toList()
        return state
    }

    /**
     * One artist search. Every thrown transport error except cancellation
     * turns into a lookup failure; a rate-limit error stops the search pass.
     */
    private suspend fun requestArtist(artistName: String): StepDecision {
        // Both are assigned only inside the try; every catch path returns or rethrows before they
        // are read.
        val status: Int
        val body: ByteArray?
        try {
            val response = fetcher(
                DeezerApi.buildArtistSearchUrl(artistName),
                "RenleVo/1.0 ( https://player.example )",
            )
            status = response.status
            body = response.body
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the generic Exception handler below cannot swallow
            // it.
            throw e
        } catch (e: Exception) {
            return StepDecision.Proposal(ArtistLookupResult.LookupFailed)
        }
        // Any status other than 200 is not parsed and becomes a failed lookup.
        val result = if (status == 200) DeezerApi.parseSearchResponse(body) else null
        return when (result) {
            // An HTTP error and an unreadable body are both "a lookup that did
            // not complete".
            null -> StepDecision.Proposal(ArtistLookupResult.LookupFailed)
            is SearchResult.ErrorResult -> if (DeezerApi.isRateLimitError(result.code)) {
                // Only a rate-limit error stops the search pass; every other API error fails just
                // this artist.
                StepDecision.Stop
            } else {
                StepDecision.Proposal(ArtistLookupResult.LookupFailed)
            }
            is SearchResult.Artists -> {
                val artist = DeezerApi.findBestArtistMatch(artistName, result.artists)
                StepDecision.Proposal(
                    if (artist == null) ArtistLookupResult.NotFound else ArtistLookupResult.Found(artist),
                )
            }
        }
    }

    // This only reads the job state and never throws, so each caller decides how to stop.
    private suspend fun isCancelled(): Boolean = !coroutineContext.isActive

    private sealed class StepDecision {
        data class Proposal(val proposal: ArtistLookupResult) : StepDecision()

        data object Stop : StepDecision()
    }

    companion object {
        fun toKey(path: String): String = LibraryDoctor.parentPath(path)
    }
}
