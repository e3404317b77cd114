package app.renlevo.desktop.data

import app.renlevo.android.api.HttpRetry
import app.renlevo.android.model.AudioFileExtensions
import app.renlevo.android.model.GenreCollector
import app.renlevo.android.model.IdNormalizer
import app.renlevo.android.model.RangeFactory
import app.renlevo.android.model.StorageDefaults
import app.renlevo.android.model.StreamFormatResolver
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.LyricsLineLookup
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackFormatChecker
import app.renlevo.android.model.TrackMatcher
import app.renlevo.android.model.TrackDeduper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID

/**
 * The downloads engine for the desktop app: a concurrency cap, pause/resume, per-track progress,
 * cancel, and an event log. Holds the live state and the on-disk download index.
 */
class DesktopDownloads(
    private val okHttp: OkHttpClient,
    private val directory: Path = AppDirectories.dataDir().resolve("downloads"),
    private val serverKeyProvider: () -> String? = { null },
    private val downloadUrlFor: (Track) -> String?,
    private val concurrency: () -> Int = { 1 },
    private val cacheLimitBytes: () -> Long = { 0L },
    /** Full lyrics for a track, stored on the record when a download completes. */
    private val lyricsFor: (suspend (Track) -> Lyrics?)? = null,
    private val requestedTierFor: (Track) -> String? = { null },
    // The live audio root READ paths resolve against. Null falls back to the fixed [directory].
    private val audioRootProvider: (() -> Path?)? = null,
    // Gates new downloads and deletions while true.
    private val writesPaused: () -> Boolean = { false },
    // Fetches cover art for each downloaded track. Failures never fail the download itself.
    private val coversFor: (suspend (Track) -> Unit)? = null,
    // The active library id, captured onto every record at download time.
    private val libraryAtDownload: () -> String? = { null },
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val recordsFlow = MutableStateFlow<List<DownloadRecord>>(emptyList())
    val records: StateFlow<List<DownloadRecord>> = recordsFlow.asStateFlow()
    /** The downloads' records under the name `DownloadsBackfillStep` reads. */
    fun downloads(): StateFlow<List<DownloadRecord>> = records
    fun playlistFlow(): StateFlow<List<DownloadRecord>> = records
    private val pausedFlow = MutableStateFlow(false)   // pause/resume gates new downloads only
    val pausedState: StateFlow<Boolean> = pausedFlow.asStateFlow()
    private val inFlightFlow = MutableStateFlow<Set<String>>(emptySet())   // downloads actively running
    val inFlight: StateFlow<Set<String>> = inFlightFlow.asStateFlow()
    private val downloadingTitlesFlow = MutableStateFlow<Map<String, String>>(emptyMap())  // ids in flight → title
    val downloadingTitles: StateFlow<Map<String, String>> = downloadingTitlesFlow.asStateFlow()
    private val queuedTitlesFlow = MutableStateFlow<Map<String, String>>(emptyMap())   // ids waiting for a slot → title
    val queuedTitles: StateFlow<Map<String, String>> = queuedTitlesFlow.asStateFlow()
    // Live download speed (bytes/sec), measured from our own stream.
    private val speedFlow = MutableStateFlow(0L)
    val speed: StateFlow<Long> = speedFlow.asStateFlow()
    @Volatile private var windowStart = 0L
    @Volatile private var windowBytes = 0L
    private val speedLock = Any()

    // A semaphore whose permit count tracks the concurrency setting; a change only takes effect
    // once the in-flight set is empty, so it never strands a waiting download on a stale permit count.
    private var downloadSemaphore = Semaphore(1)
    private var semaphorePermits = 1
    private val permitMutex = Mutex()

    /** A failure from the last index load, surfaced to the UI. */
    private val loadErrorFlow = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = loadErrorFlow.asStateFlow()
    private val loadingFlow = MutableStateFlow(false)               // true while the index is being read
    val loading: StateFlow<Boolean> = loadingFlow.asStateFlow()
    private val progressFlow = MutableStateFlow<BatchProgress?>(null) // the overall progress card
    val progress: StateFlow<BatchProgress?> = progressFlow.asStateFlow()
    val eventLog = DownloadHistory()
    // Batches waiting behind a live one, and the ones the user has paused.
    private val batchesFlow = MutableStateFlow<List<QueuedBatch>>(emptyList())
    val batches: StateFlow<List<QueuedBatch>> = batchesFlow.asStateFlow()
    private val batchTrackIds = LinkedHashMap<String, MutableSet<String>>()  // batch id → its not-yet-started track ids
    @Volatile private var cancelledIds: Set<String> = emptySet()             // tracks of cancelled batches
    private val pausedBatchesFlow = MutableStateFlow<Set<String>>(emptySet())
    val pausedBatches: StateFlow<Set<String>> = pausedBatchesFlow.asStateFlow()
    private var activeBatches = 0
    @Volatile private var stopped = false                              // cancelAll: queued tracks bail

    /**
     * The directory currently holding downloaded audio: the provider's answer when one is wired,
     * the fixed [directory] otherwise. Null when the provider has no reachable root.
     */
    val audioRoot: Path? get() = if (audioRootProvider == null) directory else audioRootProvider.invoke()

    /** True when a download folder is reachable. */
    val isAudioRootAvailable: Boolean get() = audioRoot != null

    /** True when audio can be written right now: the root is reachable AND writes aren't paused. */
    private val writable: Boolean get() = isAudioRootAvailable && !writesPaused()

    fun canDownload(): Boolean = writable

    /** Nothing running, queued, or shown in progress. */
    val isIdle: Boolean get() = inFlightFlow.value.isEmpty() && queuedTitlesFlow.value.isEmpty() &&
        progressFlow.value == null && batchesFlow.value.isEmpty() && !writesPaused()

    val downloadedFileNames: List<String> get() = recordsFlow.value.map { it.fileName }

    private fun indexFile(): Path = directory.resolve("index.json")

    fun pause() { pausedFlow.value = true }

    fun resume() { pausedFlow.value = false }

    // This has the same effect as resume.
    fun clearPause() { pausedFlow.value = false }

    private fun recordBytes(n: Long) {
        synchronized(speedLock) {
            val now = System.currentTimeMillis()
            if (windowStart == 0L) windowStart = now
            windowBytes += n
            val elapsed = now - windowStart
            // Speed is only recomputed once at least 500 ms of bytes have built up, so short reads
            // don't produce wild rates.
            if (elapsed >= 500L) {
                val instant = windowBytes * 1000 / elapsed
                val prev = speedFlow.value
                // The new window gets weight 2 and the old speed weight 3. Example: 1,000,000
                // bytes over 500 ms is 2,000,000 B/s; with a previous 1,000,000 the readout
                // becomes (4,000,000 + 3,000,000) / 5 = 1,400,000.
                speedFlow.value = if (prev == 0L) instant else (instant * 2 + prev * 3) / 5   // smooth so the label doesn't jump around
                windowStart = now
                windowBytes = 0L
            }
        }
    }

    // A new permit count only replaces the semaphore while nothing is in flight. Coroutines that
    // already fetched the old semaphore keep acquiring from it until they finish.
    private suspend fun currentSemaphore(): Semaphore = permitMutex.withLock {
        // A throwing concurrency setting reaches resolve as null, the same as an unset one.
        val desired = StorageDefaults.clampConcurrentDownloads(runCatching { concurrency() }.getOrNull())
        if (desired != semaphorePermits && inFlightFlow.value.isEmpty()) {
            downloadSemaphore = Semaphore(desired)
            semaphorePermits = desired
        }
        downloadSemaphore
    }

    suspend fun loadRecords() {
        withContext(Dispatchers.IO) {
            loadingFlow.value = true
            runCatching { readIndex() }
                .onSuccess {
                    recordsFlow.value = it
                    loadErrorFlow.value = null
                }
                .onFailure { loadErrorFlow.value = it.message ?: "Could not read your downloads." }
            loadingFlow.value = false
        }
    }

    /** Exact id first, then the id's aliases, then a fuzzy id match among the candidates. */
    private fun findRecord(trackId: String, ownedOnly: Boolean): DownloadRecord? {
        fun exact(id: String): DownloadRecord? =
            recordsFlow.value.firstOrNull { it.trackId == id && (!ownedOnly || ownsRecord(it)) }

        exact(trackId)?.let { return it }
        for (alias in IdNormalizer.variants(trackId).drop(1)) {
            exact(alias)?.let { return it }
        }
        val candidates = recordsFlow.value.filter { !ownedOnly || ownsRecord(it) }
        val matched = IdNormalizer.findKnownVariant(trackId, candidates.map { it.trackId }) ?: return null
        return candidates.firstOrNull { it.trackId == matched }
    }

    /**
     * Moves owned records of the given tracks' albums onto the tracks' ids. Returns the number of
     * records matched; [idMap] receives old id → new id.
     */
    @Synchronized
    fun rekeyByAlbum(
        tracks: List<Track>,
        keepCoverArt: Boolean = false,
        idMap: MutableMap<String, String>? = null,
    ): Int {
        if (tracks.isEmpty()) return 0
        val owned = recordsFlow.value.filter { ownsRecord(it) }
        if (owned.isEmpty()) return 0
        val albumKeys = tracks.mapNotNullTo(HashSet()) { track -> track.album?.let { TrackMatcher.normalize(it) } }
        // Records without an album compare under the key of an empty album name.
        val local = owned.filter { albumKeys.contains(TrackMatcher.normalize(it.album ?: "")) }
        if (local.isEmpty()) return 0
        val matches = TrackMatcher.findAdoptions(
            local.map {
                TrackMatcher.Candidate(
                    it.trackId, it.title, it.album ?: "", it.artist ?: "", it.albumArtist,
                    it.trackNumber, it.discNumber, it.duration,
                )
            },
            tracks.map { TrackMatcher.Candidate.fromTrack(it) },
        )
        if (matches.isEmpty()) return 0
        val tracksById = tracks.associateBy { it.id }
        val newIds = matches.associate { it.storedId to it.serverId }
        // The whole list is mapped so records that aren't owned are kept. Ownership is checked
        // again per record.
        val updated = recordsFlow.value.map { record ->
            val newId = newIds[record.trackId] ?: return@map record
            if (!ownsRecord(record)) return@map record
            // A match is only applied when its new id is one of the supplied tracks.
            val track = tracksById[newId] ?: return@map record
            System.err.println("[rekey] ${record.trackId} -> $newId (${record.album ?: ""} / ${record.title})")
            record.copy(
                trackId = newId,
                albumId = track.albumId ?: record.albumId,
                artistId = track.artistId ?: record.artistId,
                coverArtId = if (keepCoverArt) record.coverArtId else track.coverArtId ?: record.coverArtId,
                albumArtistId = track.albumArtistId ?: record.albumArtistId,
                missingOnServerSince = null,
            )
        }
        saveIndex(updated)
        idMap?.putAll(newIds)
        return matches.size
    }

    fun currentServerKey(): String? = serverKeyProvider()

    /** The download index as the library sync's store ([app.renlevo.android.api.LibrarySyncer]): a song moved to a new id is re-keyed, and a changed cover id kept. */
    fun offlineSource(): app.renlevo.android.api.LibrarySyncer.RemoteSource = object : app.renlevo.android.api.LibrarySyncer.RemoteSource {
        override suspend fun getLibraryTracks(): List<Track> = serverRecords.map { DownloadMapper.toTrack(it) }

        override suspend fun getTrack(id: String): Track? = recordFor(id)?.let { DownloadMapper.toTrack(it) }

        override suspend fun updateTrack(track: Track) {
            this@DesktopDownloads.updateTrack(track)
        }

        override suspend fun fetchCoverArts(tracks: List<Track>): Map<String, String> {
            val map = HashMap<String, String>()
            rekeyByAlbum(tracks, true, map)
            return map
        }

        override suspend fun hasCoverChanged(trackId: String, coverId: String): Boolean =
            this@DesktopDownloads.updateCoverArt(trackId, coverId)
    }

    /** Records owned by the current server; empty while no download folder is reachable. */
    val serverRecords: List<DownloadRecord>
        get() = if (!isAudioRootAvailable) emptyList() else recordsFlow.value.filter { ownsRecord(it) }

    fun recordFor(trackId: String): DownloadRecord? = findRecord(trackId, true)

    @Synchronized
    fun updateTrack(track: Track) {
        val current = findRecord(track.id, true) ?: return
        val updated = DownloadMapper.applyTrackMetadata(current, track)
        if (updated == current) return
        // The record is matched by identity, so only the record findRecord returned is replaced.
        val list = recordsFlow.value.map { if (it === current) updated else it }
        saveIndex(list)
        recordsFlow.value = list
    }

    @Synchronized
    fun updateCoverArt(trackId: String, coverArtId: String): Boolean {
        val current = findRecord(trackId, true) ?: return false
        if (current.coverArtId == coverArtId) return false
        val list = recordsFlow.value.map { if (it === current) it.copy(coverArtId = coverArtId) else it }
        saveIndex(list)
        recordsFlow.value = list
        return true
    }

    // Unlike localFile, this checks records from every server and does not look at the file
    // itself.
    fun isDownloaded(trackId: String): Boolean = isAudioRootAvailable && findRecord(trackId, false) != null

    fun requestedTier(trackId: String): String? = findRecord(trackId, true)?.requestedTier

    /** The downloaded file for a track, when it exists and is not empty. */
    fun localFile(trackId: String): Path? {
        val record = findRecord(trackId, true) ?: return null
        val file = audioRoot?.resolve(record.fileName) ?: return null
        // A zero-byte file counts as missing, so download fetches the track again.
        return if (Files.exists(file) && Files.size(file) > 0L) file else null
    }

    /** Records without a server key belong to every server; otherwise only to their own. */
    private fun ownsRecord(record: DownloadRecord): Boolean {
        // With no current server key, every record is owned.
        val key = serverKeyProvider() ?: return true
        return record.serverKey == null || record.serverKey == key
    }

    /** Stamps the current server key onto records that have none. */
    suspend fun backfillServerKeys(enabled: Boolean) {
        if (!enabled) return
        val key = serverKeyProvider() ?: return
        val current = recordsFlow.value
        // When every record already has a key, the index is not rewritten.
        if (current.all { it.serverKey != null }) return
        saveIndex(current.map { if (it.serverKey == null) it.copy(serverKey = key) else it })
    }

    /** Downloads [tracks] as one batch; returns how many succeeded. */
    suspend fun downloadTracks(tracks: List<Track>): Int = coroutineScope {
        // A new batch clears an earlier cancelAll so that its own tracks aren't refused.
        stopped = false
        val batch = startBatch(tracks)
        val results = tracks.map { track ->
            async {
                val ok = try {
                    download(track)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    System.err.println("[RenleVo] download failed for ${track.id}: ${e::class.simpleName}: ${e.message}")
                    false
                }
                // Tracks that were cancelled or stopped are left out of the counts, so the card
                // only tallies real outcomes.
                if (!stopped && track.id !in cancelledIds) trackProgress(track, ok)
                ok
            }
        }.awaitAll()
        val succeeded = results.count { it }
        logBatch(batch, tracks, succeeded)
        // The card is only cleared once the last active batch settles. Earlier batches finishing
        // leave it up for the others.
        if (finishBatch(batch)) clearFinishedProgress()
        succeeded
    }

    /** Downloads one track as a batch of its own, so the progress card shows it; one kept as it streams ([isAuto]) shows none, and its copy may be evicted. */
    suspend fun downloadTrack(track: Track, isAuto: Boolean = false): Int = if (isAuto) (if (download(track, autoCached = true)) 1 else 0) else downloadTracks(listOf(track))

    /** Queues [tracks] as one batch behind any running one. */
    suspend fun enqueue(tracks: List<Track>): Int = downloadTracks(tracks)

    @Synchronized
    private fun startBatch(tracks: List<Track>): DownloadBatch {
        val current = progressFlow.value
        val entries = tracks.map { BatchTrack(it.id, it.title, BatchTrack.TrackState.WAITING) }
        // A finished or absent card starts fresh; a live one absorbs the new tracks and the batch queues.
        val fresh = current == null || current.isFinished
        progressFlow.value = if (fresh) {
            BatchProgress(
                batchTitle(tracks), tracks.size, 0, 0, tracks.firstNotNullOfOrNull { it.coverArtId },
                tracks = entries,
            )
        } else {
            // current is not null here, because fresh is false only when a card exists.
            current!!.copy(total = current.total + tracks.size, tracks = current.tracks + entries)
        }
        activeBatches++
        val batch = DownloadBatch(
            UUID.randomUUID().toString(),
            tracks.map { it.id }.toSet(),
            batchTitle(tracks),
            tracks.firstNotNullOfOrNull { it.coverArtId },
            !fresh,
        )
        if (batch.queued) {
            batchTrackIds[batch.id] = tracks.mapTo(LinkedHashSet()) { it.id }
            batchesFlow.value = batchesFlow.value + QueuedBatch(batch.id, batch.title, batch.coverArtId, tracks.size)
        }
        return batch
    }

    /** Cancel a queued batch: its not-yet-started tracks bail and leave the progress card. */
    @Synchronized
    fun unregisterQueuedBatch(batchId: String) {
        val ids = (batchTrackIds.remove(batchId) ?: emptySet()).toSet()
        pausedBatchesFlow.value = pausedBatchesFlow.value - batchId
        batchesFlow.value = batchesFlow.value.filter { it.id != batchId }
        // A batch with no unstarted tracks left just leaves the queue list. Its running tracks
        // continue.
        if (ids.isEmpty()) return
        cancelledIds = cancelledIds + ids
        val prog = progressFlow.value ?: return
        progressFlow.value = prog.copy(
            total = (prog.total - ids.size).coerceAtLeast(prog.completed + prog.failed),
            tracks = prog.tracks.filter { it.id !in ids },
        )
    }

    /** Pause one queued batch: its tracks park before they start. No-op for an unknown batch. */
    @Synchronized
    fun pauseQueuedBatch(batchId: String) {
        // Only a batch that still has unstarted tracks can be paused.
        if (!batchTrackIds.containsKey(batchId)) return
        pausedBatchesFlow.value = pausedBatchesFlow.value + batchId
    }

    @Synchronized
    fun resumeQueuedBatch(batchId: String) {
        pausedBatchesFlow.value = pausedBatchesFlow.value - batchId
    }

    @Synchronized
    private fun isBatchPaused(trackId: String): Boolean =
        pausedBatchesFlow.value.any { batchTrackIds[it]?.contains(trackId) == true }

    /** Writes the batch's outcome to the event log, unless every track was cancelled. */
    private fun logBatch(batch: DownloadBatch, tracks: List<Track>, succeeded: Int) {
        val cancelled = tracks.count { it.id in cancelledIds }
        // A batch where every track was cancelled writes no log entry.
        if (cancelled >= tracks.size) return
        val failed = (tracks.size - succeeded - cancelled).coerceAtLeast(0)
        // Example: 10 tracks with 7 succeeded, none cancelled and no cancelAll gives FAILED with 3
        // failures. Any cancellation or stop turns a shortfall into CANCELED.
        val outcome = when {
            succeeded >= tracks.size && failed == 0 -> DownloadHistory.Outcome.COMPLETED
            !stopped && cancelled <= 0 -> DownloadHistory.Outcome.FAILED
            else -> DownloadHistory.Outcome.CANCELED
        }
        eventLog.addEntry(
            batch.title, outcome, tracks.size, succeeded, failed, batch.coverArtId, tracks,
            batch.failureReason?.takeIf { outcome == DownloadHistory.Outcome.FAILED },
        )
    }

    /** Batch settled: drop its queue bookkeeping. True when no batch is active any more. */
    @Synchronized
    private fun finishBatch(batch: DownloadBatch): Boolean {
        batchTrackIds.remove(batch.id)
        pausedBatchesFlow.value = pausedBatchesFlow.value - batch.id
        batchesFlow.value = batchesFlow.value.filter { it.id != batch.id }
        // This batch's ids are removed from the cancelled set so a later batch holding the same
        // tracks isn't refused.
        cancelledIds = cancelledIds - batch.trackIds
        // The count is kept at zero or above if this runs more times than startBatch.
        activeBatches = (activeBatches - 1).coerceAtLeast(0)
        return activeBatches == 0
    }

    /** Per-track outcome: count it and record the failed track's title. */
    @Synchronized
    private fun trackProgress(track: Track, ok: Boolean) {
        val prog = progressFlow.value ?: return
        progressFlow.value = prog.copy(
            completed = if (ok) prog.completed + 1 else prog.completed,
            failed = if (ok) prog.failed else prog.failed + 1,
            currentTitle = downloadingTitlesFlow.value.values.firstOrNull(),
            lastFailure = if (ok) prog.lastFailure else track.title,
            tracks = prog.tracks.map {
                if (it.id != track.id) it
                else it.copy(state = if (ok) BatchTrack.TrackState.DONE else BatchTrack.TrackState.FAILED)
            },
        )
    }

    /** A track left the queue: release it from its batch and promote its row to DOWNLOADING. */
    @Synchronized
    private fun trackDownloading(trackId: String) {
        // The track is removed from the first batch that still holds it. When that set becomes
        // empty, every track in the batch has started, so the batch leaves the queue list.
        val emptied = batchTrackIds.entries
            .firstOrNull { it.value.remove(trackId) }
            ?.takeIf { it.value.isEmpty() }
            ?.key
        if (emptied != null) {
            batchTrackIds.remove(emptied)
            pausedBatchesFlow.value = pausedBatchesFlow.value - emptied
            batchesFlow.value = batchesFlow.value.filter { it.id != emptied }
        }
        val prog = progressFlow.value ?: return
        progressFlow.value = prog.copy(
            tracks = prog.tracks.map {
                if (it.id == trackId && it.state == BatchTrack.TrackState.WAITING)
                    it.copy(state = BatchTrack.TrackState.DOWNLOADING) else it
            },
        )
    }

    @Synchronized
    fun cancelAll() {
        // Only tracks that haven't started yet, or are parked, bail out. Streams already running
        // are not interrupted.
        stopped = true
        // The tracks still waiting are cancelled by id as well, so a new batch clearing [stopped]
        // doesn't let them start.
        cancelledIds = cancelledIds + progressFlow.value?.tracks.orEmpty()
            .filter { it.state == BatchTrack.TrackState.WAITING }.map { it.id }
        // Unpausing lets tracks stuck in the pause loop while holding a permit reach the stopped
        // check.
        pausedFlow.value = false
        queuedTitlesFlow.value = emptyMap()
        batchTrackIds.clear()
        pausedBatchesFlow.value = emptySet()
        batchesFlow.value = emptyList()
        progressFlow.value = null
    }

    /** Clears a finished progress card after a short pause so its summary can be seen. */
    private suspend fun clearFinishedProgress() {
        val prog = progressFlow.value ?: return
        if (!prog.isFinished) return
        // The state is checked again after the delay, because a new batch may have replaced or
        // reopened the card in the meantime.
        delay(1500L)
        synchronized(this) {
            if (progressFlow.value?.isFinished == true) progressFlow.value = null
        }
    }

    private fun batchTitle(tracks: List<Track>): String {
        val albums = tracks.mapNotNull { track -> track.album?.takeIf { it.isNotBlank() } }.distinct()
        val single = albums.singleOrNull()
        // Example: tracks from one album get the album name, a single track gets its title, and
        // anything else becomes "N songs".
        if (single != null && albums.size == 1) return single
        return if (tracks.size == 1) tracks.first().title else "${tracks.size} songs"
    }

    /**
     * Downloads [track] into the audio root. True when the file is (already) on disk, false when
     * it was refused, cancelled, or failed.
     */
    suspend fun download(track: Track, autoCached: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        if (!writable) {
            System.err.println("[RenleVo] download refused for ${track.id}: download folder not available")
            return@withContext false
        }
        // A track already on disk counts as a success without queuing or touching the progress
        // card.
        if (localFile(track.id) != null) return@withContext true
        val url = downloadUrlFor(track) ?: return@withContext false
        // A LinkedHashMap keeps queued titles in arrival order.
        queuedTitlesFlow.update { LinkedHashMap(it).apply { put(track.id, track.title) } }
        try {
            var parked: Boolean
            var ok: Boolean
            // The loop runs again only when the track was parked. It then takes a permit anew, so
            // the stopped and cancelled checks run again before any work starts.
            do {
                parked = false
                ok = currentSemaphore().withPermit {
                    // A global pause is waited out while this track already holds its permit, so
                    // paused tracks keep their slots and nothing else starts in the meantime.
                    while (pausedFlow.value) delay(250L)
                    if (stopped) return@withPermit false
                    if (track.id in cancelledIds) return@withPermit false
                    // A paused batch gives its slot back and waits outside the semaphore.
                    if (isBatchPaused(track.id)) {
                        parked = true
                        return@withPermit false
                    }
                    queuedTitlesFlow.update { it - track.id }
                    trackDownloading(track.id)
                    inFlightFlow.update { it + track.id }
                    downloadingTitlesFlow.update { it + (track.id to track.title) }
                    try {
                        val root = audioRoot ?: return@withPermit false
                        // Only the fixed directory is created here. A root supplied by the
                        // provider must already exist.
                        if (root == directory) Files.createDirectories(directory)

                        val extension = StreamFormatResolver.getFileExtension(url)
                            ?: AudioFileExtensions.resolveExtension(track.suffix?.trim(), contentType = track.contentType)
                        // The server key prefix keeps the same track id from two servers apart.
                        val keyPrefix = serverKeyProvider()?.let { "${sanitizeFileName(it)}-" } ?: ""
                        // Example: server key "k1" and id "a/b 7" give "k1-a_b_7.flac". With no
                        // server key the prefix is dropped.
                        val fileName = keyPrefix + sanitizeFileName(track.id) + "." + extension
                        val dest = root.resolve(fileName)
                        // The stream is written to a .part file and only moved to the final name
                        // after the size check. A file under the final name is therefore always a
                        // complete download.
                        val part = root.resolve("$fileName.part")

                        val fetched = runCatching {
                            HttpRetry.executeWithRetry(okHttp, Request.Builder().url(url).build()).use { response ->
                                System.err.println("[RenleVo] download ${track.id}: ${response.protocol}, HTTP ${response.code}")
                                if (!response.isSuccessful) {
                                    System.err.println("[RenleVo] download failed for ${track.id}: HTTP ${response.code}")
                                    return@use false
                                }
                                val body = response.body ?: return@use false
                                val contentLength = body.contentLength()
                                Files.newOutputStream(part).use { out ->
                                    val buf = ByteArray(65536)
                                    body.byteStream().use { input ->
                                        while (true) {
                                            val read = input.read(buf)
                                            if (read < 0) break
                                            out.write(buf, 0, read)
                                            recordBytes(read.toLong())
                                        }
                                    }
                                }
                                // The bytes written must agree with the response's declared
                                // length. OkHttp reports -1 when the length is unknown.
                                val refusal = RangeFactory.createRange(Files.size(part), contentLength)
                                if (refusal != null) {
                                    System.err.println("[RenleVo] download refused for ${track.id}: ${refusal.describe()}")
                                    false
                                } else {
                                    true
                                }
                            }
                        }
                        fetched.exceptionOrNull()?.let { error ->
                            System.err.println("[RenleVo] download failed for ${track.id}: ${error::class.simpleName}: ${error.message}")
                        }
                        // A non-success status, a missing body, a size refusal and a thrown
                        // exception all end here. Each one deletes the partial file and fails the
                        // track.
                        if (!fetched.getOrDefault(false)) {
                            runCatching { Files.deleteIfExists(part) }
                            return@withPermit false
                        }
                        Files.move(part, dest, StandardCopyOption.ATOMIC_MOVE)
                        // A lyrics failure leaves the lyrics empty and never fails the download.
                        // The same holds for cover art below.
                        val lyrics = lyricsFor?.let { fetch -> runCatching { fetch(track) }.getOrNull() }
                        saveRecord(
                            DownloadRecord(
                                track.id, track.title, track.artist, track.album, track.albumId, track.artistId,
                                track.coverArtId, track.duration, fileName, Files.size(dest),
                                System.currentTimeMillis(), serverKeyProvider(), autoCached, track.albumArtist,
                                track.albumArtistId, track.year, track.trackNumber, track.discNumber, track.genre,
                                GenreCollector.dedupeGenres(track.genres), requestedTierFor(track),
                                lyrics?.let { runCatching { json.encodeToString(Lyrics.serializer(), it) }.getOrNull() },
                                track.explicitStatus, track.replayGainTrackDb, track.replayGainAlbumDb,
                                track.replayGainTrackPeak, track.composers, DownloadMapper.withoutComposers(track),
                                libraryAtDownload(), track.contentType, track.bitRate, track.bitDepth,
                                track.samplingRate, track.credits,
                            )
                        )
                        coversFor?.let { fetch -> runCatching { fetch(track) } }
                        // This runs after the new record is saved, so the new file counts toward
                        // the limit.
                        enforceCacheLimit()
                        true
                    } finally {
                        // This runs on every exit from the permit block, including early returns
                        // and exceptions, so in-flight state can't leak.
                        inFlightFlow.update { it - track.id }
                        downloadingTitlesFlow.update { it - track.id }
                        // Nothing downloading any more: reset the speed readout and its window.
                        if (inFlightFlow.value.isEmpty()) {
                            speedFlow.value = 0L
                            synchronized(speedLock) {
                                windowStart = 0L
                                windowBytes = 0L
                            }
                        }
                    }
                }
                if (parked) {
                    // The parked track polls every 250 ms until its batch is resumed, its batch is
                    // cancelled, or cancelAll runs. The loop then re-enters the semaphore, which
                    // does the real bail-out.
                    while (isBatchPaused(track.id) && !stopped && track.id !in cancelledIds) delay(250L)
                }
            } while (parked)
            ok
        } finally {
            // The queued entry is removed here however the download ends, including refusals
            // inside the loop and parked tracks that were cancelled.
            queuedTitlesFlow.update { it - track.id }
        }
    }

    /** Removes the record from the index first, then its file. */
    suspend fun deleteDownload(trackId: String) {
        withContext(Dispatchers.IO) {
            if (!writable) {
                System.err.println("[RenleVo] delete refused for $trackId: download folder not available")
                return@withContext
            }
            val root = audioRoot ?: return@withContext
            val record = findRecord(trackId, false) ?: return@withContext
            // The index is updated before the file goes. A failed delete is swallowed and leaves a
            // stray file rather than a record with no file. Every record with this track id is
            // removed.
            synchronized(this@DesktopDownloads) { saveIndex(recordsFlow.value.filter { it.trackId != record.trackId }) }
            runCatching { Files.deleteIfExists(root.resolve(record.fileName)) }
        }
    }

    /** Evicts the oldest auto-cached downloads until the index fits under the cache limit. */
    @Synchronized
    private fun enforceCacheLimit() {
        val limit = cacheLimitBytes()
        if (limit <= 0L) return
        if (!writable) return
        val root = audioRoot ?: return
        // Eviction works from the index on disk, not the in-memory list.
        val onDisk = readIndex()
        var total = onDisk.sumOf { it.sizeBytes }
        if (total <= limit) return
        // Only auto-cached downloads are evicted, oldest first. If manual downloads alone exceed
        // the limit, the total stays above it. Example: limit 100 MB and total 130 MB; evicting
        // cached files of 20 MB and 15 MB brings it to 95 MB.
        val evictable = onDisk.filter { it.autoCached }.sortedBy { it.downloadedAtMs }
        if (evictable.isEmpty()) return
        val evicted = LinkedHashSet<String>()
        for (record in evictable) {
            if (total <= limit) break
            evicted.add(record.trackId)
            total -= record.sizeBytes
            // A failed file delete is ignored. The record is still dropped from the index.
            runCatching { Files.deleteIfExists(root.resolve(record.fileName)) }
        }
        if (evicted.isEmpty()) return
        saveIndex(onDisk.filter { !evicted.contains(it.trackId) })
    }

    private fun readIndex(): List<DownloadRecord> {
        val text = AtomicFiles.readText(indexFile()) ?: return emptyList()
        // An index that can't be parsed throws, so loadRecords reports it as a load error and
        // no later write replaces it with a partial list.
        return runCatching {
            json.decodeFromString(ListSerializer(DownloadRecord.serializer()), text)
        }.getOrThrow()
    }

    @Synchronized
    fun replaceRecords(updates: Map<String, DownloadRecord>) {
        if (updates.isEmpty()) return
        val list = recordsFlow.value.map { updates[it.trackId] ?: it }
        saveIndex(list)
        recordsFlow.value = list
    }

    /** Stores lyrics on a record that has none yet. */
    @Synchronized
    fun saveLyrics(trackId: String, lyrics: Lyrics) {
        val record = findRecord(trackId, false) ?: return
        if (record.lyricsJson != null) return
        val encoded = runCatching {
            json.encodeToString(Lyrics.serializer(), lyrics)
        }.getOrNull() ?: return
        val list = recordsFlow.value.map { if (it.trackId == record.trackId) it.copy(lyricsJson = encoded) else it }
        saveIndex(list)
        recordsFlow.value = list
    }

    /** Stores lyrics on a record, replacing any it has. */
    @Synchronized
    fun replaceLyrics(trackId: String, lyrics: Lyrics) {
        val record = findRecord(trackId, false) ?: return
        val encoded = runCatching {
            json.encodeToString(Lyrics.serializer(), lyrics)
        }.getOrNull() ?: return
        if (record.lyricsJson == encoded) return
        val list = recordsFlow.value.map { if (it.trackId == record.trackId) it.copy(lyricsJson = encoded) else it }
        saveIndex(list)
        recordsFlow.value = list
    }

    /** Track id → matching lyric line, for every record whose stored lyrics match [query]. */
    fun searchLyrics(query: String): Map<String, String> {
        val trimmed = query.trim()
        // A blank query matches nothing.
        if (trimmed.isEmpty()) return emptyMap()
        return recordsFlow.value
            .mapNotNull { record ->
                val lyricsJson = record.lyricsJson ?: return@mapNotNull null
                val lyrics = runCatching {
                    json.decodeFromString(Lyrics.serializer(), lyricsJson)
                }.getOrNull()
                LyricsLineLookup.findLineText(lyrics, trimmed)?.let { record.trackId to it }
            }
            .toMap()
    }

    /** Downloaded albums with records missing album artist or track number (all albums when
     *  [includeAll]), grouped by album id. */
    fun albumsMissingTags(includeAll: Boolean): Map<String, List<DownloadRecord>> =
        recordsFlow.value
            .filter { includeAll || it.albumArtist == null || it.trackNumber == null }
            .filter { !it.albumId.isNullOrBlank() }
            .groupBy { it.albumId!! }

    val hasUnlinkedRecords: Boolean
        get() = recordsFlow.value.any { it.libraryId == null && !it.albumId.isNullOrBlank() && ownsRecord(it) }

    /** Stamps a library id onto owned records without one whose album id is in [albumIdToLibraryId]. */
    @Synchronized
    fun adoptVerifiedLinks(albumIdToLibraryId: Map<String, String>): Int {
        if (albumIdToLibraryId.isEmpty()) return 0
        var adopted = 0
        // This works from the index on disk and adopts only owned records that have no library id
        // yet.
        val updated = readIndex().map { r ->
            val id = r.albumId?.let { albumIdToLibraryId[it] }
            if (r.libraryId == null && id != null && ownsRecord(r)) {
                adopted++
                r.copy(libraryId = id)
            } else r
        }
        if (adopted > 0) saveIndex(updated)
        return adopted
    }

    /** Downloaded albums missing composer credits, grouped by album id. */
    fun albumsMissingComposers(): Map<String, List<DownloadRecord>> =
        recordsFlow.value
            .filter { it.composerCredits.isEmpty() && !it.albumId.isNullOrBlank() }
            .groupBy { it.albumId!! }

    /** Downloaded albums missing bit-level metadata, grouped by album id. */
    fun albumsMissingFidelity(): Map<String, List<DownloadRecord>> =
        recordsFlow.value
            .filter { !it.albumId.isNullOrBlank() && TrackFormatChecker.hasNoFormatInfo(DownloadMapper.toTrack(it)) }
            .groupBy { it.albumId!! }

    /** Copy freshly-fetched track metadata onto matching records; only fills gaps. */
    @Synchronized
    fun fillMissingFidelity(tracksById: Map<String, Track>): Int {
        if (tracksById.isEmpty()) return 0
        var changed = 0
        val updated = recordsFlow.value.map { r ->
            val t = tracksById[r.trackId] ?: return@map r
            // Only empty fields are filled. Values the record already has are kept.
            val progress = r.copy(
                contentType = r.contentType ?: t.contentType,
                bitRate = r.bitRate ?: t.bitRate,
                bitDepth = r.bitDepth ?: t.bitDepth,
                samplingRate = r.samplingRate ?: t.samplingRate,
                artistCredits = r.artistCredits.ifEmpty { t.credits },
            )
            if (progress != r) changed++
            progress
        }
        if (changed > 0) saveIndex(updated)
        return changed
    }

    // One-shot completion markers for the backfills.

    fun isFidelityFilled(): Boolean = Files.exists(directory.resolve("fidelity-filled"))

    fun markFidelityFilled() {
        runCatching {
            Files.createDirectories(directory)
            Files.writeString(directory.resolve("fidelity-filled"), "1")
        }
    }

    fun isComposerCreditsFilled(): Boolean = Files.exists(directory.resolve("composer-credits-filled"))

    // A missing or unreadable stamp file gives a default stamp with both fields null.
    fun readRefreshStamp(): MetadataRefreshStamp = runCatching {
        json.decodeFromString(
            MetadataRefreshStamp.serializer(),
            Files.readString(directory.resolve("metadata-refresh-502734.json")),
        )
    }.getOrDefault(MetadataRefreshStamp())

    fun writeRefreshStamp(stamp: MetadataRefreshStamp) {
        runCatching {
            Files.createDirectories(directory)
            AtomicFiles.writeText(
                directory.resolve("metadata-refresh-502734.json"),
                json.encodeToString(MetadataRefreshStamp.serializer(), stamp),
            )
        }
    }

    fun markComposerCreditsFilled() {
        runCatching {
            Files.createDirectories(directory)
            Files.writeString(directory.resolve("composer-credits-filled"), "1")
        }
    }

    /** Replaces the on-disk record for the same track id with [record]. */
    @Synchronized
    private fun saveRecord(record: DownloadRecord) {
        // Every on-disk record with the same track id is replaced, whatever its server key.
        saveIndex(readIndex().filter { it.trackId != record.trackId } + record)
    }

    // The file is written before the flow is updated. If the write throws, the flow keeps its
    // previous list.
    private fun saveIndex(records: List<DownloadRecord>) {
        Files.createDirectories(directory)
        AtomicFiles.writeText(indexFile(), json.encodeToString(ListSerializer(DownloadRecord.serializer()), records))
        recordsFlow.value = records
    }

    /** Keeps letters, digits, '-' and '_'; everything else becomes '_'. */
    private fun sanitizeFileName(value: String): String =
        value.map { if (!it.isLetterOrDigit() && it != '-' && it != '_') '_' else it }.joinToString("")

    companion object {
        /** First 4 bytes (8 hex chars) of SHA-256 over the id and key; null for a blank id. */
        fun getDownloadKey(trackId: String?, sourceKey: String?): String? {
            if (trackId.isNullOrBlank()) return null
            // The NUL separator keeps ("ab","c") and ("a","bc") from hashing the same. A null
            // source key hashes like an empty one.
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest((trackId + "\u0000" + (sourceKey ?: "")).toByteArray(Charsets.UTF_8))
            // Example: leading digest bytes 0x0a 0xff 0x10 0x3c give "0aff103c".
            return bytes.take(4).joinToString("") { "%02x".format(it) }
        }
    }

    @Serializable
    data class MetadataRefreshStamp(
        val lastRunMs: Long? = null,
        val serverMarker: Long? = null,
    )

    private class DownloadBatch(
        val id: String,
        val trackIds: Set<String>,
        val title: String,
        val coverArtId: String?,
        val queued: Boolean,
    ) {
        @Volatile var failureReason: String? = null
    }

    object NullProvider : () -> Nothing? {
        fun nothing(): Nothing? = null

        override fun invoke(): Nothing? = nothing()
    }

    object TrackDiscarder : (Track) -> Nothing? {
        fun discardTrack(track: Track): Nothing? = null

        override fun invoke(track: Track): Nothing? = discardTrack(track)
    }

    object NullFallback : () -> Nothing? {
        fun nothing(): Nothing? = null

        override fun invoke(): Nothing? = nothing()
    }

    class BatchDownloadJob(
        private val list: List<Track>,
        private val downloads: DesktopDownloads,
    ) {
        suspend fun runWith(scope: CoroutineScope): Int {
            // Deduplicating by id means each track is downloaded at most once per batch; an empty
            // list returns 0 before any batch is started.
            val tracks = TrackDeduper.distinctById(list)
            if (tracks.isEmpty()) {
                return 0
            }
            // Checked before startBatch, so a refused batch leaves no batch state behind.
            if (!downloads.isAudioRootAvailable) {
                System.err.println("[RenleVo] batch refused: download folder not available")
                return 0
            }
            // A new batch clears an earlier cancelAll so that its own tracks aren't refused.
            downloads.stopped = false
            val batch = downloads.startBatch(tracks)
            val deferred = tracks.map { track ->
                scope.async {
                    // Skipped tracks return false and count as not successful.
                    if (downloads.pausedState.value || downloads.inFlight.value.contains(track.id)) {
                        return@async false
                    }
                    val success = downloads.download(track)
                    // If the id is in flight after the download, the result is dropped: not marked
                    // done, no failure reason, not counted.
                    if (downloads.inFlight.value.contains(track.id)) {
                        return@async false
                    }
                    if (!success) {
                        batch.failureReason = track.title
                    }
                    downloads.trackProgress(track, success)
                    success
                }
            }
            val results = deferred.awaitAll()
            val successCount = results.count { it }
            downloads.logBatch(batch, tracks, successCount)
            downloads.resume()
            val completed = downloads.finishBatch(batch)
            // The active flag clears only when no ids remain active and the batch completed.
            if (downloads.inFlight.value.isEmpty() && completed) {
                downloads.clearFinishedProgress()
            }
            downloads.currentSemaphore()
            return successCount
        }
    }

    class DownloadedAtComparator : Comparator<DownloadRecord> {
        /**
         * Ascending, so earlier downloads sort first.
         */
        override fun compare(o: DownloadRecord, o1: DownloadRecord): Int =
            compareValues(o.downloadedAtMs, o1.downloadedAtMs)
    }
}
