/*
 * Mirrors the server's library into local downloads, either as a full pass launched by start() or
 * as a single gated batch via runSyncOnce(). Both paths take the same mutex. They read the library
 * by paging an empty search, then ask MirrorPlanner for a decision built from settings, download
 * records, free space and network state. For each planned batch they tag the tracks in the ledger,
 * hand them to DesktopDownloads and write a status message back into SettingsStore. The shared
 * state is the lock, the running and progress flows, and the last fetch error.
 */
package app.renlevo.desktop.data

import app.renlevo.android.api.Blocking
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.LibrarySelection
import app.renlevo.android.model.MirrorDecision
import app.renlevo.android.model.LibraryMirrorGuards
import app.renlevo.android.model.MirrorPlanner
import app.renlevo.android.model.PlaylistMirrorPlanner
import app.renlevo.android.model.Track
import app.renlevo.desktop.scenes.SizeFormatter
import app.renlevo.desktop.system.ScreenSaverInhibitor
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Mirrors the whole server library into the local downloads. Decisions are delegated to
 * [MirrorPlanner], and the [MirrorLedgerStore] records which tracks this mirror owns.
 */
class LibraryMirror(
    /** Returns the current authenticated [SubsonicApi] or null if not signed in. */
    private val apiProvider: () -> SubsonicApi?,
    private val downloads: DesktopDownloads,
    private val ledger: MirrorLedgerStore,
    private val settingsStore: SettingsStore,
    private val scope: CoroutineScope,
    private val libraryDir: Path = AppDirectories.stateDir(),
    private val throttle: MeteredMonitor = MeteredMonitor(),
    /** Called with true when a sync starts and false when it ends, if keep-awake is enabled. */
    private val onInhibitChanged: (Boolean) -> Unit = createInhibitorCallback(),
) {
    /** Owner label planted in each tagged track's `mirroringPlaylistIds`. */
    private val ownerTag = "nb:library-mirror"

    /**
     * Serializes full passes and one-shot runs. Both callers check isLocked first and return at
     * once instead of waiting, so a second request is refused rather than queued.
     */
    private val lock = Mutex()

    /**
     * Non-null only while a full pass is between batches. It is set per batch in syncLibrary and
     * cleared in start's finally block; runSyncOnce never sets it.
     */
    private val _progress = MutableStateFlow<Progress?>(null)
    val progress: StateFlow<Progress?> = _progress.asStateFlow()

    /** True while a sync pass is actually running, regardless of who started it. */
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    /**
     * Holds only the coroutine launched by start(), which is what stop() cancels.
     */
    private var job: Job? = null

    /**
     * Written on every failed page fetch, as null when the exception message is blank so callers
     * fall back to the generic text. It is read right after a failed fetch.
     */
    @Volatile
    private var lastError: String? = null

    /** Starts a full mirror pass in [scope]. Returns false if one is already running. */
    fun start(): Boolean {
        // Refuses when this instance's own pass is active, and also when runSyncOnce currently
        // holds the lock.
        if (job?.isActive == true || lock.isLocked) return false
        job = scope.launch {
            lock.withLock {
                _running.value = true
                // Read once per pass, so toggling the setting mid-pass does not change whether the
                // release call in finally is made. The inhibitor is released only if it was
                // requested.
                val keepAwake = settingsStore.state.value.offlineLibraryKeepAwake
                try {
                    // runCatching keeps an inhibitor failure from aborting the sync or skipping
                    // the cleanup below.
                    if (keepAwake) runCatching { onInhibitChanged(true) }
                    syncLibrary()
                } finally {
                    if (keepAwake) runCatching { onInhibitChanged(false) }
                    // The finally block also runs when stop() cancels the job, so progress and
                    // running are reset after cancellation too.
                    _progress.value = null
                    _running.value = false
                }
            }
        }
        return true
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** One-shot gated run: enqueues one planned batch and returns the status message, or null when nothing ran. */
    suspend fun runSyncOnce(force: Boolean, nowMs: Long = System.currentTimeMillis()): String? {
        // Returns null immediately while any pass holds the lock.
        if (lock.isLocked) return null
        return lock.withLock {
            _running.value = true
            try {
                runOnce(force, nowMs)
            } finally {
                _running.value = false
            }
        }
    }

    /** Full pass: keeps planning and enqueueing batches until the planner stops or nothing is left. */
    private suspend fun syncLibrary() {
        // Recorded as the last-run time only when the pass finishes with everything downloaded.
        // Skip reasons store a status without a time.
        val startedAt = System.currentTimeMillis()
        val api = apiProvider() ?: return
        if (Blocking.isBlocked()) return
        if (!downloads.canDownload()) return
        // Fetched once per pass. Later loop iterations reuse this list; only the download records
        // change between batches.
        val tracks = fetchLibraryTracks(api)
        if (tracks == null) {
            val error = lastError ?: "the server did not answer"
            persistRunStatus("Could not read the library: $error.")
            return
        }
        val trackIds = tracks.map { it.id }
        val tracksById = tracks.associateBy { it.id }
        var enqueued = 0
        // Remembers the previous batch so the loop can detect a batch that made no progress.
        var lastDrained: Set<String> = emptySet()
        while (true) {
            if (!coroutineContext.isActive) return
            // Always passes force as true, and replans with the current time before each batch.
            when (val decision = buildDecision(true, System.currentTimeMillis(), trackIds)) {
                is MirrorDecision.SkipReason.UpToDate -> {
                    // For example, two batches of 300 followed by UpToDate reports "600 tracks
                    // queued" rather than the planner's plain up-to-date text.
                    val message = if (enqueued > 0) {
                        "Downloaded everything: $enqueued tracks queued."
                    } else {
                        descriptionMirrorStatus(decision)
                    }
                    persistRunStatus(message, startedAt)
                    return
                }
                is MirrorDecision.SkipReason -> {
                    persistRunStatus(descriptionMirrorStatus(decision))
                    return
                }
                is MirrorDecision.Run -> {
                    val batchIds = decision.trackIds.toSet()
                    // The same batch planned twice in a row means it could not be downloaded.
                    if (batchIds == lastDrained) {
                        persistRunStatus("Stopped: ${batchIds.size} tracks could not be downloaded.")
                        return
                    }
                    lastDrained = batchIds
                    // Ids missing from the fetched listing are dropped, so the batch can be
                    // smaller than the decision.
                    val batch = decision.trackIds.mapNotNull { tracksById[it] }
                    // Ownership is tagged before downloading, so the ledger claims these tracks
                    // even if the download fails.
                    tagOwnership(decision.trackIds)
                    enqueued += batch.size
                    _progress.value = Progress(enqueued, decision.deferred, startedAt)
                    persistRunStatus("Downloading everything: $enqueued queued, ${decision.deferred} to go.")
                    // The download runs in scope rather than in this job, and the await waits for
                    // it before replanning so the records include this batch. Cancelling the pass
                    // ends the wait, but it does not cancel the async child.
                    scope.async { downloads.downloadTracks(batch) }.await()
                    // No deferred tracks means the plan covered everything, so the pass ends
                    // without another planning round.
                    if (decision.deferred == 0) {
                        persistRunStatus("Downloaded everything: $enqueued tracks queued.", startedAt)
                        return
                    }
                }
            }
        }
    }

    private suspend fun runOnce(force: Boolean, nowMs: Long): String? {
        val api = apiProvider() ?: return null
        if (Blocking.isBlocked()) return null
        // Off and NotDue return null without writing any status, while Busy and Metered record a
        // status but no run time.
        if (!downloads.canDownload()) return null
        // Gate first without the library listing so a skipped run does not hit the server.
        when (val gate = buildDecision(force, nowMs, emptyList())) {
            is MirrorDecision.SkipReason.Off -> return null
            is MirrorDecision.SkipReason.NotDue -> return null
            is MirrorDecision.SkipReason.Busy -> return persistRunStatus(descriptionMirrorStatus(gate))
            is MirrorDecision.SkipReason.Metered -> return persistRunStatus(descriptionMirrorStatus(gate))
            else -> {}
        }
        val tracks = fetchLibraryTracks(api)
        if (tracks == null) {
            val error = lastError ?: "the server did not answer"
            return persistRunStatus("Could not read the library: $error.")
        }
        // UpToDate and LowStorage store nowMs as the last run time, which is fed back to the
        // planner as offlineLibraryLastRunMs on later decisions.
        return when (val decision = buildDecision(force, nowMs, tracks.map { it.id })) {
            is MirrorDecision.SkipReason.UpToDate -> persistRunStatus(descriptionMirrorStatus(decision), nowMs)
            is MirrorDecision.SkipReason.LowStorage -> persistRunStatus(descriptionMirrorStatus(decision), nowMs)
            is MirrorDecision.Run -> {
                val ids = decision.trackIds.toSet()
                // Filtering keeps the listing's order, not the decision's order.
                val batch = tracks.filter { it.id in ids }
                tagOwnership(decision.trackIds)
                // Called directly and awaited as a suspend call, with no separate async child as
                // in the full pass.
                downloads.downloadTracks(batch)
                val message = if (decision.deferred > 0) {
                    "Queued ${batch.size} tracks, ${decision.deferred} left for the next run."
                } else {
                    "Queued ${batch.size} tracks."
                }
                persistRunStatus(message, nowMs)
            }
            else -> null
        }
    }

    /**
     * Collects the planner's inputs. The floor in gigabytes becomes bytes (5 gives 5_000_000_000,
     * and negatives become 0). Busy means anything is in flight or queued. If the file store
     * cannot be read, free space is taken as Long.MAX_VALUE. Metered is true only when Wi-Fi-only
     * is on and throttle.checkMetered() returns false. The last argument is the summed size of all
     * download records.
     */
    private suspend fun buildDecision(force: Boolean, nowMs: Long, candidateIds: List<String>): MirrorDecision {
        val state = settingsStore.state.value
        val records = downloads.records.value
        val guards = LibraryMirrorGuards(
            state.offlineLibraryWifiOnly,
            state.offlineLibraryFloorGb.coerceAtLeast(0) * 1_000_000_000L,
        )
        val busy = downloads.inFlight.value.isNotEmpty() || downloads.queuedTitles.value.isNotEmpty()
        val freeBytes = runCatching { Files.getFileStore(libraryDir).usableSpace }
            .getOrDefault(Long.MAX_VALUE)
        val metered = guards.wifiOnly && !throttle.checkMetered()
        return MirrorPlanner.decide(
            state.offlineLibraryEnabled,
            nowMs,
            state.offlineLibraryLastRunMs,
            state.offlineLibraryFrequency,
            force,
            candidateIds,
            records.map { it.trackId }.toSet(),
            guards,
            freeBytes,
            metered,
            busy,
            records.sumOf { it.sizeBytes },
        )
    }

    /** The whole library as tracks, paged through an empty search. Null if a page fails. */
    private suspend fun fetchLibraryTracks(api: SubsonicApi): List<Track>? {
        // Insertion order keeps the server's order, and putIfAbsent keeps the first copy of a
        // track that appears on several pages.
        val found = LinkedHashMap<String, Track>()
        val folderIds = LibrarySelection(settingsStore.state.value.selectedLibraryIds.toSet()).sortedSelectedIds()
        val pageSize = 500
        // Caps the listing at 200 pages of 500, which is 100,000 tracks. For 1,230 tracks the
        // pages hold 500, 500 and 230, and the short third page ends the loop.
        for (page in 0 until 200) {
            val tracks = runCatching {
                api.search("", 0, 0, pageSize, songOffset = page * pageSize, musicFolderIds = folderIds).tracks
            }.getOrElse { t ->
                lastError = t.message?.takeIf { it.isNotBlank() }
                return null
            }
            if (tracks.isEmpty()) break
            for (t in tracks) found.putIfAbsent(t.id, t)
            if (tracks.size < pageSize) break
        }
        return found.values.toList()
    }

    /** Adds this mirror's owner tag to each of the given tracks in the ledger. */
    private fun tagOwnership(ids: List<String>) {
        // An empty batch skips the ledger read and write entirely.
        if (ids.isEmpty()) return
        val next = ledger.getOwnership().toMutableMap()
        for (id in ids) {
            // Tracks without an entry start from a default Ownership. Entries for other ids are
            // saved back as loaded.
            val existing = next[id] ?: PlaylistMirrorPlanner.Ownership()
            next[id] = existing.copy(mirroringPlaylistIds = existing.mirroringPlaylistIds + ownerTag)
        }
        ledger.saveOwnership(next)
    }

    /**
     * Maps each skip reason to the user-facing status text. NotDue shows the planner's next run
     * time.
     */
    private fun descriptionMirrorStatus(decision: MirrorDecision.SkipReason): String = when (decision) {
        is MirrorDecision.SkipReason.Off -> "Automatic sync is off."
        is MirrorDecision.SkipReason.NotDue -> "Next run ${SizeFormatter.formatDateTime(decision.nextRunAtMs)}."
        is MirrorDecision.SkipReason.Busy -> "Waited: other downloads were running."
        is MirrorDecision.SkipReason.Metered -> "Waited for Wi-Fi."
        is MirrorDecision.SkipReason.LowStorage ->
            "Stopped: ${formatGigabytes(decision.freeBytes)} free, and ${formatGigabytes(decision.floorBytes)} has to stay free."
        is MirrorDecision.SkipReason.UpToDate -> "Everything is already downloaded."
    }

    /** Stores [message] as the last status (and [at] as the last run time, if given) and returns it. */
    private suspend fun persistRunStatus(message: String, at: Long? = null): String {
        // A null at keeps the previous last-run time, so only the message changes.
        settingsStore.update { s ->
            s.copy(
                offlineLibraryLastRunMs = at ?: s.offlineLibraryLastRunMs,
                offlineLibraryStatus = message,
            )
        }
        return message
    }

    private fun formatGigabytes(bytes: Long): String {
        // Integer math truncates to tenths: 12_345_678_901 bytes gives 123 tenths, shown as "12.3
        // GB", and 5_000_000_000 gives 50, shown as "5 GB".
        val tenths = (bytes * 10) / 1_000_000_000L
        return if (tenths % 10 == 0L) "${tenths / 10} GB" else "${tenths / 10}.${tenths % 10} GB"
    }

    /**
     * enqueued is cumulative across the pass, while deferred comes from the latest decision.
     */
    data class Progress(val enqueued: Int, val deferred: Int, val startedAtMs: Long)

    companion object {
        /** Builds a callback that drives one shared [ScreenSaverInhibitor]. */
        fun createInhibitorCallback(): (Boolean) -> Unit {
            // Each call creates its own inhibitor. As a default argument, this runs once for every
            // LibraryMirror built without a callback.
            val inhibitor = ScreenSaverInhibitor(
                reason = "RenleVo is downloading your library",
                holder = "library-mirror",
            )
            return { on -> inhibitor.setInhibited(on) }
        }
    }
}
