package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.ArtistImageState
import app.renlevo.android.api.librarydoctor.ArtistLookupResult
import app.renlevo.android.api.librarydoctor.LibraryDoctorArtistImageCandidate
import app.renlevo.android.api.librarydoctor.LibraryDoctorArtistImageFinder
import app.renlevo.android.api.librarydoctor.LibraryDoctorArtistImageProgress
import app.renlevo.android.api.librarydoctor.LibraryDoctorBackend
import app.renlevo.android.model.librarydoctor.RawResponse
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the state of one library scan and of the match runs on its result. A scan and a match run
 * never overlap: each entry point returns early while either is active.
 */
class LibraryScanViewModel(
    private val scope: CoroutineScope,
) {
    private val scanningState = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = scanningState.asStateFlow()

    private val progressState = MutableStateFlow<LibraryDoctorArtistImageProgress?>(null)
    val progress: StateFlow<LibraryDoctorArtistImageProgress?> = progressState.asStateFlow()

    private val resultState = MutableStateFlow<ArtistImageState?>(null)
    val result: StateFlow<ArtistImageState?> = resultState.asStateFlow()

    private val errorState = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = errorState.asStateFlow()

    private val ignoredIdsState = MutableStateFlow<Set<String>>(emptySet())
    val ignoredIds: StateFlow<Set<String>> = ignoredIdsState.asStateFlow()

    /** Artists skipped during a match run since the last scan. */
    private val skippedIdsState = MutableStateFlow<Set<String>>(emptySet())
    val skippedIds: StateFlow<Set<String>> = skippedIdsState.asStateFlow()

    /** Artists (by id) whose folder was renamed since the last scan, with the
     * folder's new name. */
    private val renamedState = MutableStateFlow<Map<String, String>>(emptyMap())
    val renamedTracks: StateFlow<Map<String, String>> = renamedState.asStateFlow()

    /** Artist ids of the match run in progress. */
    private val processedState = MutableStateFlow<Set<String>>(emptySet())
    val processedIds: StateFlow<Set<String>> = processedState.asStateFlow()

    private var scanJob: Job? = null

    fun cancelScan() {
        scanJob?.cancel()
    }

    fun ignoreTrack(artistId: String) {
        ignoredIdsState.update { it + artistId }
    }

    fun unignoreTrack(artistId: String) {
        ignoredIdsState.update { it - artistId }
    }

    /** Entries still to act on: found proposals that are neither ignored nor skipped. */
    val pendingEntries: List<LibraryDoctorArtistImageCandidate>
        get() = (resultState.value?.items ?: emptyList()).filter { artist ->
            artist.proposal is ArtistLookupResult.Found &&
                artist.artistId !in ignoredIdsState.value &&
                artist.artistId !in skippedIdsState.value
        }

    /** Whether a match run is in progress. */
    fun hasProcessedIds(): Boolean = processedState.value.isNotEmpty()

    /** Opens the chosen music folder, then scans the library for artist pictures
     * to propose. One run at a time: calls while a scan or a match runs return
     * immediately. A new result clears everything decided on the old one. */
    suspend fun startScan(
        backend: LibraryDoctorBackend,
        selection: LibraryRootState,
        runCommand: suspend (String, String) -> RawResponse,
    ) {
        if (scanningState.value || hasProcessedIds()) return
        errorState.value = null
        val root = selection.getRootDirectory() ?: run {
            errorState.value = "The music folder could not be opened. Connect the disk or share that holds it, or choose it again."
            return
        }
        scanningState.value = true
        progressState.value = null
        val finder = LibraryDoctorArtistImageFinder(
            trackSource = backend,
            imageStore = FolderLibraryReader(root),
            fetcher = runCommand,
            bytesToInts = LumaGrid::gridFromBytes,
        )
        // The scan runs in its own job so that cancelScan stops only the search. The caller still
        // awaits an outcome here and resets the flags below.
        val outcome = CompletableDeferred<Result<ArtistImageState>>()
        // Progress ticks only land while this run is still the active one.
        val job = scope.launch(Dispatchers.IO) {
            try {
                val proposal = finder.run { tick ->
                    if (scanningState.value) progressState.value = tick
                }
                outcome.complete(Result.success(proposal))
            } catch (e: CancellationException) {
                outcome.complete(Result.success(
                    ArtistImageState().apply { running = true }
                ))
            } catch (e: Exception) {
                outcome.complete(Result.failure(e))
            }
        }
        // The job is stored only after launch, so a cancelScan made before this line has nothing
        // to cancel.
        scanJob = job
        try {
            val proposal = outcome.await()
                .onFailure { errorState.value = LibraryScanner.messageFor(it) }
                .getOrNull()
            // On failure the old result and every decision on it are kept.
            if (proposal != null) {
                resultState.value = proposal
                ignoredIdsState.value = emptySet()
                skippedIdsState.value = emptySet()
                renamedState.value = emptyMap()
            }
        } finally {
            job.cancel()
            scanningState.value = false
            progressState.value = null
            scanJob = null
        }
    }

    /** Number of result entries whose id is not in [skipped], or null without a result. */
    fun countUnmatched(proposal: ArtistImageState?, skipped: Set<String>): Int? =
        proposal?.items?.count { it.artistId !in skipped }

    /** Writes the pictures of the given found artists into their folders.
     * One run at a time, like [startScan]. */
    suspend fun matchTracks(
        entries: List<LibraryDoctorArtistImageCandidate>,
        selection: LibraryRootState,
        controller: LibraryDoctorController,
        runCommand: suspend (String, String) -> RawResponse,
        options: LibraryDoctorController.FixWriter,
    ) {
        // An empty list returns without clearing an earlier error.
        if (scanningState.value || hasProcessedIds() || entries.isEmpty()) return
        errorState.value = null
        val root = selection.getRootDirectory() ?: run {
            errorState.value = "The music folder could not be opened. Connect the disk or share that holds it, or choose it again."
            return
        }
        // Entries without a found picture are dropped. The folder may resolve to null when
        // resolveSafely refuses it.
        val requests = entries.mapNotNull { artist ->
            val picture = (artist.proposal as? ArtistLookupResult.Found)
                ?.artist?.pictureXl
                ?: return@mapNotNull null
            LibraryDoctorController.ArtistPictureRequest(
                artist.artistId,
                resolveSafely(artist.folder, root),
                picture,
                artist.placeholders,
            )
        }
        val ids = requests.mapTo(mutableSetOf()) { it.artistId }
        // A non-empty set marks the match run as active and blocks new scans and runs. If every
        // entry was dropped, the set is empty and nothing is blocked.
        processedState.value = ids
        // Older renames of these artists are cleared so that only renames from this run are
        // reported.
        renamedState.update { it - ids }
        try {
            controller.writeArtistPictures(
                requests = requests,
                fetch = runCommand,
                writer = options,
                onWritten = { skippedIdsState.update { set -> set + it } },
                reportFailure = { id, newName ->
                    renamedState.update { it + (id to newName) }
                },
            )
                ?.let { errorState.value = it }
        } finally {
            // Cleared even when writing throws, so later runs are not blocked.
            processedState.value = emptySet()
        }
    }

    companion object {
        /** Maps a '/'-separated folder below [root] to a path; empty, `.` and
         * `..` parts are refused so the result cannot leave the root. */
        fun resolveSafely(folder: String, root: Path): Path? {
            if (folder.isEmpty()) return null
            val parts = folder.split('/')
            // A leading, trailing or doubled '/' leaves an empty part. "Artist/Album" gives
            // root/Artist/Album, while "/Artist" and "Artist//Album" give null.
            if (parts.any { it.isEmpty() || it == "." || it == ".." }) return null
            return parts.fold(root) { path, part -> path.resolve(part) }
        }
    }
}
