/*
 * Copies tracks from a Subsonic server onto a mounted Rockbox player, one queued job at a time,
 * and publishes progress through two state flows. enqueue starts a single runner coroutine on the
 * IO dispatcher. That runner loops runJob until the deque is empty, and runJob takes jobs in
 * order, hands each to runTransfer, then prunes the music folder. runTransfer downloads tracks
 * into local staging files on up to four parallel lanes and passes them through a channel to one
 * writer that copies them onto the player. The volatile stopRequested and cancelled flags are
 * polled by the lanes, the writer and the byte loop, and the generation counter tells a running
 * prune that a newer enqueue happened.
 */
package app.renlevo.desktop.rockbox

import app.renlevo.android.model.Bitrate
import app.renlevo.android.model.LaneScheduler
import app.renlevo.android.model.RangeFactory
import app.renlevo.android.model.Track
import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.ApiClientFactory
import app.renlevo.desktop.data.AppDirectories

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileFilter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import javax.imageio.ImageIO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Sends tracks and playlists to a Rockbox device. Jobs queue up and run one
 * after another; once the queue has drained, the music folder is pruned unless
 * a new job arrived in the meantime.
 */
class RockboxSender(
    private val scope: CoroutineScope,
    private val http: OkHttpClient = ApiClientFactory.createHttpClientBuilder().build(),
) {

    /**
     * Null until the first transfer starts and again after reset. Every progress change in
     * runTransfer is published here as one immutable snapshot per step.
     */
    private val _state = MutableStateFlow<RockboxSendProgress?>(null)
    val state: StateFlow<RockboxSendProgress?> = _state

    /** Pending jobs behind the running one. Emitted whenever the queue changes. */
    private val queue = ArrayDeque<RockboxSendJob>()
    /**
     * Replaced with a fresh copy of the deque inside every synchronized(queue) block that changes
     * it, so observers never see the mutable deque itself.
     */
    private val _queueState = MutableStateFlow<List<RockboxSendJob>>(emptyList())
    val queueState: StateFlow<List<RockboxSendJob>> = _queueState
    /**
     * Holds the runner launched by the most recent enqueue that found no runner; isActive reads
     * it.
     */
    private var job: Job? = null
    /** True while a runner owns the queue. Guarded by the queue lock. */
    private var running: Boolean = false
    /**
     * Read without locking by download lanes, the writer and the byte loop on other threads, hence
     * volatile. runJob resets it to false before each job.
     */
    @Volatile private var stopRequested: Boolean = false
    /**
     * Set only by cancelAll. runJob checks it after each job and stops taking further jobs while
     * it is true. It is cleared when a runner starts or goes round its loop again.
     */
    @Volatile private var cancelled: Boolean = false
    /**
     * Latch on this sender so the stale-file sweep in stagingDir runs on the first call only.
     */
    private val cleanupDone = AtomicBoolean(false)
    /**
     * Bumped by every non-empty enqueue. runJob snapshots it before pruning, and the prune
     * predicate compares against that snapshot.
     */
    private val generation = AtomicInteger(0)
    /**
     * Holds the tracks of the job most recently taken by runJob. retryFailed matches failed issue
     * ids against this list, because issues carry only ids and labels.
     */
    @Volatile private var currentTracks: List<Track> = emptyList()

    val getGeneration: Int get() = generation.get()

    val isActive: Boolean get() = job?.isActive == true

    /** Stops after the current file. */
    fun pause() {
        // runJob sets this back to false when it takes the next job. A pause therefore ends the
        // running job's remaining tracks, while queued jobs still run afterwards.
        stopRequested = true
    }

    /**
     * Cancel the whole queue regardless of which playlist the jobs came from.
     * The running job stops after its current file and the backlog is dropped.
     */
    fun cancelAll() {
        // Both flags are set. stopRequested halts lanes and the writer mid-job, and cancelled
        // makes runJob stop taking jobs even if one is enqueued after the clear below.
        cancelled = true
        stopRequested = true
        // The queue is snapshotted and cleared under the lock, and the callbacks run only after
        // the lock is released.
        val dropped = synchronized(queue) {
            val remaining = queue.toList()
            queue.clear()
            _queueState.value = emptyList()
            remaining
        }
        // A null progress makes invokeCallback report each dropped job as finished and cancelled,
        // with its own track count.
        dropped.forEach { invokeCallback(it, null) }
    }

    /** Cancel only the pending queue entries for one playlist. */
    fun cancelPlaylist(playlistId: String) {
        // Only waiting jobs are matched; the running job is no longer in the deque and keeps
        // going. queueState is republished only when something was removed.
        val dropped = synchronized(queue) {
            val matching = queue.filter { it.playlistId == playlistId }
            if (matching.isNotEmpty()) {
                queue.removeAll { it.playlistId == playlistId }
                _queueState.value = queue.toList()
            }
            matching
        }
        dropped.forEach { invokeCallback(it, null) }
    }

    private fun invokeCallback(job: RockboxSendJob, progress: RockboxSendProgress?) {
        // Jobs without onFinished are ignored. A null progress becomes a synthetic
        // finished-and-cancelled record, e.g. a 12-track job reports total 12, finished true and
        // cancelled true, keeping its sourceLabel and auto flag. Any exception from the callback
        // is swallowed so it cannot abort the runner or a cancel call.
        val cb = job.onFinished ?: return
        val p = progress ?: RockboxSendProgress(
            total = job.tracks.size, sourceLabel = job.sourceLabel, finished = true, cancelled = true, auto = job.auto,
        )
        try { cb(p) } catch (_: Throwable) {}
    }

    fun reset() {
        _state.value = null
    }

    /**
     * Run another pass over the current progress's FAILED tracks. Returns true
     * if a job was queued.
     */
    fun retryFailed(
        api: SubsonicApi,
        device: RockboxDevice,
        settings: RockboxSendSettings,
    ): Boolean {
        // Returns false when there is no progress yet. Example: issues a (FAILED) and b (SKIPPED)
        // with currentTracks [a, b, c] queue a one-track job for a alone. Failed ids missing from
        // currentTracks are ignored, and an empty result returns false without enqueueing.
        val failed = _state.value?.issues
            ?.filter { it.kind == RockboxSendIssue.IssueKind.FAILED } ?: return false
        val failedIds = failed.map { it.id }.toSet()
        val retryTracks = currentTracks.filter { it.id in failedIds }
        if (retryTracks.isEmpty()) return false
        enqueue(RockboxSendJob(tracks = retryTracks, sourceLabel = "Retry"),
            api, device, settings)
        return true
    }

    /**
     * Append a send job. Jobs run one after another in submission order.
     * An empty job is a no-op. A new enqueue invalidates any in-flight prune.
     */
    fun enqueue(
        job: RockboxSendJob,
        api: SubsonicApi,
        device: RockboxDevice,
        settings: RockboxSendSettings,
    ) {
        // Any bump after runJob's snapshot makes the running prune's predicate true. A job added
        // before the snapshot is still picked up by the runner loop once the prune returns.
        if (job.tracks.isEmpty()) return
        generation.incrementAndGet()
        // Under the lock, this adds the job and claims the runner slot. start is true only when no
        // runner was active, so at most one runner exists and later calls just append.
        val start = synchronized(queue) {
            queue.addLast(job)
            _queueState.value = queue.toList()
            (!running).also { running = true }
        }
        if (!start) return
        // Clears a cancel left over from an earlier cancelAll, so the new runner does not stop
        // after its first job.
        cancelled = false
        // The runner lets runJob drain and prune, then sets running under the lock to whether work
        // remains. It exits only with running already false, so a racing enqueue either lands
        // before that check and is run here, or sees running false and starts a new runner. The
        // completion handler clears running only when the runner ended with a failure or
        // cancellation, so the next enqueue can start a fresh one.
        this.job = scope.launch(Dispatchers.IO) {
            while (true) {
                runJob(api, device, settings)
                // A job enqueued while the runner was pruning or leaving its loop is picked up here.
                if (!synchronized(queue) { queue.isNotEmpty().also { running = it } }) break
                cancelled = false
            }
        }.also { runner ->
            runner.invokeOnCompletion { cause -> if (cause != null) synchronized(queue) { running = false } }
        }
    }

    /** Drains the queue, then prunes the music folder if no new job arrived. */
    private suspend fun runJob(
        api: SubsonicApi,
        device: RockboxDevice,
        settings: RockboxSendSettings,
    ) {
        // Each pass takes the head job under the lock and republishes the remaining deque. An
        // empty deque ends the loop and leads on to the prune.
        while (true) {
            val job = synchronized(queue) {
                queue.removeFirstOrNull()?.also { _queueState.value = queue.toList() }
            } ?: break
            // Cleared per job, so a pause only affects the job that was running when it was
            // requested.
            stopRequested = false
            currentTracks = job.tracks
            try {
                runTransfer(job, api, device, settings)
                // The callback and the log both get the final progress runTransfer published;
                // writeLog does nothing when there were no issues.
                invokeCallback(job, _state.value)
                _state.value?.let { writeLog(it) }
            } catch (err: CancellationException) {
                throw err
            } catch (err: Throwable) {
                // Any other failure ends this job and the rest of the queue. If the message
                // contains "No space" in any letter case, a player-full message is shown;
                // otherwise the exception's message is used, or its toString when it has none. If
                // no progress exists yet, a fresh one with the job's track count is used.
                System.err.println("[RenleVo] Rockbox send job stopped: $err")
                val message = err.message.orEmpty()
                val noSpace = message.contains("No space", ignoreCase = true)
                val progress = _state.value ?: RockboxSendProgress(total = job.tracks.size)
                _state.value = progress.copy(
                    finished = true,
                    errorMessage = if (noSpace)
                        "The player is full. Free up space on it, or sync fewer items."
                    else err.message ?: err.toString(),
                )
                invokeCallback(job, _state.value)
                // Drop the remaining queued jobs, telling each of them.
                val dropped = synchronized(queue) {
                    val remaining = queue.toList()
                    queue.clear()
                    _queueState.value = emptyList()
                    remaining
                }
                dropped.forEach { invokeCallback(it, null) }
                break
            }
            // After cancelAll, stops taking jobs even if one was enqueued after the deque was
            // cleared.
            if (cancelled) break
        }
        // The prune gives up as soon as another job is enqueued.
        val gen = getGeneration
        if (device.mountDir.isDirectory) {
            RockboxSyncer.prune(device.musicDir) { isGenerationStale(gen) }
        }
    }

    /** True when the generation has changed since [expected]. */
    private fun isGenerationStale(expected: Int): Boolean {
        return getGeneration != expected
    }

    /** Transfer one job. */
    private suspend fun runTransfer(
        job: RockboxSendJob,
        api: SubsonicApi,
        device: RockboxDevice,
        settings: RockboxSendSettings,
    ) {
        val formatLabel = RockboxTranscodeResolver.formatName(settings)
        // tracksAtOnce is clamped to one to four lanes, e.g. 0 becomes 1 and 8 becomes 4. lock
        // guards the local progress variable shared by every lane and the writer.
        val parallel = settings.tracksAtOnce.coerceIn(1, 4)
        val lock = Any()

        // Resolve target paths and decide which tracks are already on the player.
        var progress = RockboxSendProgress(
            total = job.tracks.size,
            sourceLabel = job.sourceLabel,
            formatLabel = formatLabel,
            auto = job.auto,
            lanes = parallel,
            deviceName = device.name,
            sync = job.manifestFormat != null,
        )
        _state.value = progress

        // coverDirs records folders that already got a cover in this job. pending is index-aligned
        // with job.tracks and holds the device path and track of each file on the player at the
        // end, so the sent list keeps the job's order even though writes finish out of order.
        // tempFiles collects staging files for the final cleanup.
        val coverDirs = HashSet<File>()
        val pending = arrayOfNulls<Pair<String, Track>>(job.tracks.size)
        val tempFiles = ConcurrentHashMap.newKeySet<File>()

        // A track is skipped only when its destination exists with nonzero length,
        // overwriteDuplicates is off, and the job has no superseded path for it, so tracks being
        // replaced are always sent again. The device path keeps its first character for the
        // playlist and manifest, while the File drops it before resolving against the mount
        // folder.
        val plan = job.tracks.mapIndexed { _, track ->
            val path = RockboxSyncer.buildTrackPath(track, settings)
            val dest = File(device.mountDir, path.drop(1))
            val skip = !job.supersededPaths.containsKey(track.id) && dest.exists() && dest.length() > 0L &&
                !settings.overwriteDuplicates
            PendingTrack(track, path, dest, skip = skip)
        }

        val actionable = plan.withIndex().filter { !it.value.skip }
        // Parallel mode needs more than one lane and more than one track to send. In single mode
        // bumpProgress leaves currentFraction alone.
        val parallelMode = parallel > 1 && actionable.size > 1
        // Each track counts twice: once when downloaded, once when written.
        val counter = AtomicInteger(plan.count { it.skip } * 2)
        val steps = (plan.size * 2).coerceAtLeast(1)
        val finishedStatuses = setOf(
            RockboxSendProgress.Lane.LaneState.DONE,
            RockboxSendProgress.Lane.LaneState.SKIPPED,
            RockboxSendProgress.Lane.LaneState.FAILED,
        )

        // Every progress change goes through this lock, so concurrent lanes and the writer never
        // overwrite each other's copy. The new snapshot is published while the lock is still held.
        fun update(transform: (RockboxSendProgress) -> RockboxSendProgress) {
            synchronized(lock) {
                progress = transform(progress)
                _state.value = progress
            }
        }

        // At most 5000 issues are kept; later ones only raise issuesOverflow, which the log report
        // receives. A missing artist is stored as an empty string.
        fun addIssue(kind: RockboxSendIssue.IssueKind, track: Track, message: String, deviceRel: String) {
            update { p ->
                if (p.issues.size >= 5000) {
                    p.copy(issuesOverflow = p.issuesOverflow + 1)
                } else {
                    p.copy(
                        issues = p.issues + RockboxSendIssue(
                            track.id, track.title, track.artist ?: "", kind, message, deviceRel,
                        ),
                    )
                }
            }
        }

        fun updateLane(trackId: String, transform: (RockboxSendProgress.Lane) -> RockboxSendProgress.Lane) {
            update { p -> p.copy(inFlight = p.inFlight.map { if (it.trackId == trackId) transform(it) else it }) }
        }

        // Called once after a download and once after the write or failure. A track that fails to
        // download bumps twice, so the counter still reaches steps. The fraction is capped at 1.
        fun bumpProgress() {
            val fraction = counter.incrementAndGet().toFloat() / steps
            if (parallelMode) {
                update { p -> p.copy(currentFraction = fraction.coerceAtMost(1f)) }
            }
        }

        // Shows the track's lane; finished lanes make room once there are more than parallel + 1.
        fun setLane(track: Track, status: RockboxSendProgress.Lane.LaneState, fraction: Float) {
            // The track's lane moves to the end with its new state. While there are more than
            // parallel + 1 lanes, the earliest finished lane is dropped, and lanes still fetching
            // are never dropped. Example: with 2 lanes, a fourth lane removes the first DONE,
            // SKIPPED or FAILED one, and if none is finished all four stay.
            update { p ->
                var lanes = p.inFlight.filter { it.trackId != track.id } +
                    RockboxSendProgress.Lane(track.id, track.title, track.artist, fraction, status)
                while (lanes.size > parallel + 1) {
                    val done = lanes.firstOrNull { it.state in finishedStatuses } ?: break
                    lanes = lanes - done
                }
                p.copy(inFlight = lanes)
            }
        }

        // Skipped tracks are counted, reported as a SKIPPED issue and recorded in pending, so they
        // still appear in the playlist and manifest.
        plan.forEachIndexed { index, p ->
            if (p.skip) {
                setLane(p.track, RockboxSendProgress.Lane.LaneState.SKIPPED, 1f)
                update { it.copy(skipped = it.skipped + 1) }
                addIssue(
                    RockboxSendIssue.IssueKind.SKIPPED, p.track,
                    "Already on the player, and On duplicate is set to Skip.", p.deviceRel,
                )
                pending[index] = p.deviceRel to p.track
            }
        }

        // Parallel mode shows a summary title such as "3 tracks at once", using the smaller of
        // lanes and tracks to send. Single mode shows the first track to be sent, or the plan's
        // first track when all are skipped.
        update { p ->
            if (parallelMode) {
                p.copy(
                    currentTitle = "${minOf(parallel, actionable.size)} tracks at once",
                    currentArtist = null,
                    currentFraction = counter.get().toFloat() / steps,
                )
            } else {
                val first = actionable.firstOrNull()?.value ?: plan.firstOrNull()
                val track = first?.track
                p.copy(currentTitle = track?.title, currentArtist = track?.artist, currentFraction = 0f)
            }
        }

        // Download into staging files in parallel lanes; a single writer copies them to the player.
        if (actionable.isNotEmpty() && !stopRequested && !cancelled) {
            val scheduler = LaneScheduler(actionable.size, 1)
            val staged = Channel<IndexedValue<PendingTrack>>(Channel.UNLIMITED)
            coroutineScope {
                // This is the only writer, so the player receives one copy at a time. Items that
                // arrive after a stop are passed over without a bump; their staging files stay in
                // tempFiles and are deleted after the transfer.
                launch {
                    for ((index, item) in staged) {
                        val file = item.result ?: continue
                        if (stopRequested || cancelled) continue
                        // The bytes land in a `.part` beside the destination, renamed into place once whole.
                        val outcome = FileCopier.copyAtomically(file.file, item.destFile)
                        // The staging file is deleted right after the copy whatever the outcome,
                        // so only unreached files are left for the later cleanup.
                        runCatching { file.file.delete() }
                        tempFiles.remove(file.file)
                        if (outcome is FileCopier.CopyResult.ShortWrite) System.err.println(
                            "[RenleVo] #F621 short write onto the player for ${item.track.id}: ${outcome.describe()}. " +
                                "The server delivered ${file.received} B to this computer. A full player, a FAT size limit or a " +
                                "pulled cable all look like this; the previous file at ${item.destFile.name} was left untouched."
                        )
                        // Only a Success records the track in pending. If the job superseded this
                        // track with a different path, the old file is deleted; a superseded path
                        // equal to the new destination was just overwritten and is kept. replaced
                        // counts superseded tracks, while sent counts every success.
                        if (outcome == FileCopier.CopyResult.Success) {
                            pending[index] = item.deviceRel to item.track
                            // A re-encoded song's file of before goes once its new copy lands; the same path was just overwritten.
                            job.supersededPaths[item.track.id]?.let { File(device.mountDir, it.drop(1)) }
                                ?.takeIf { it != item.destFile }?.let { runCatching { it.delete() } }
                            val folder = item.destFile.parentFile
                            // Only the first track to land in each folder fetches the cover.
                            if (folder != null && coverDirs.add(folder)) {
                                writeCover(item.track, folder, api, settings)
                            }
                            setLane(item.track, RockboxSendProgress.Lane.LaneState.DONE, 1f)
                            update { it.copy(sent = it.sent + 1, replaced = it.replaced + (if (job.supersededPaths.containsKey(item.track.id)) 1 else 0)) }
                        } else {
                            setLane(item.track, RockboxSendProgress.Lane.LaneState.FAILED, 1f)
                            // A Failed result's non-blank reason is used. Any other non-success,
                            // including a short write, gets the generic text.
                            addIssue(
                                RockboxSendIssue.IssueKind.FAILED, item.track,
                                (outcome as? FileCopier.CopyResult.Failed)?.reason?.ifBlank { null } ?: "The copy to the player did not finish.", item.deviceRel,
                            )
                        }
                        bumpProgress()
                    }
                }
                coroutineScope {
                    // Each lane takes one slot index under the scheduler's lock and stops when
                    // none comes back or a stop or cancel is set. A failed download becomes a
                    // FAILED issue, using the error set by downloadTrack or downloadWithRetry, and
                    // the lane moves on.
                    repeat(parallel) {
                        launch {
                            while (!stopRequested && !cancelled) {
                                val slot = synchronized(scheduler) { scheduler.takeBatch().singleOrNull()?.also(scheduler::release) } ?: break
                                val (index, item) = actionable[slot]
                                setLane(item.track, RockboxSendProgress.Lane.LaneState.FETCHING, 0f)
                                val result = downloadWithRetry(item, api, settings) { f ->
                                    updateLane(item.track.id) { it.copy(fraction = f) }
                                }
                                bumpProgress()
                                if (result == null) {
                                    setLane(item.track, RockboxSendProgress.Lane.LaneState.FAILED, 1f)
                                    addIssue(
                                        RockboxSendIssue.IssueKind.FAILED, item.track,
                                        item.error ?: RockboxSendIssue.failureReason(null), item.deviceRel,
                                    )
                                    bumpProgress()
                                    continue
                                }
                                // The staged file travels on the PendingTrack itself, and the
                                // writer reads it from there.
                                item.result = result
                                tempFiles.add(result.file)
                                staged.send(IndexedValue(index, item))
                            }
                        }
                    }
                }
                // The inner coroutineScope returns only after all lanes finish. Closing the
                // channel here lets the writer's loop end once the channel is drained, and the
                // outer scope then waits for the writer.
                staged.close()
            }
            staged.close()
        }

        // Includes skipped tracks as well as successful copies, in job order.
        val sent = pending.filterNotNull()

        // Clean staging files left behind
        for (tempFile in tempFiles) {
            try { tempFile.delete() } catch (_: Throwable) {}
        }
        tempFiles.clear()

        // Record sent files in the sync manifest when the job has a sync source.
        val mSource = job.manifestFormat
        // Runs even after a stop, so files that did land are recorded. Entries are keyed by track
        // id, so a resent track replaces its old entry. When a sync config exists, its trackCount
        // is set to the merged map's size. Any error is ignored.
        if (mSource != null && sent.isNotEmpty()) {
            try {
                val manifestFile = SyncManifestStore.configFile(device)
                val (existing, corrupt) = SyncManifestStore.load(manifestFile)
                // A corrupt manifest is left untouched.
                if (!corrupt) {
                    val merged = LinkedHashMap(existing)
                    for ((relPath, track) in sent) {
                        merged[track.id] = RockboxSyncManifestEntry(relPath, mSource)
                    }
                    SyncManifestStore.save(merged, manifestFile)
                    // Store the manifest size in the sync config.
                    val cfgFile = SyncConfigStore.configFile(device)
                    SyncConfigStore.load(cfgFile)?.let { cfg ->
                        SyncConfigStore.save(cfg.copy(trackCount = merged.size), cfgFile)
                    }
                }
            } catch (_: Throwable) {
                // Best-effort.
            }
        }

        // Write the playlist file.
        val mPlaylistName = job.playlistName
        // Unlike the manifest, the playlist is written only when the job was not stopped or
        // cancelled. It lists every sent and skipped track.
        if (mPlaylistName != null && sent.isNotEmpty() && !stopRequested && !cancelled) {
            try {
                writePlaylist(mPlaylistName, sent, device)
            } catch (_: Throwable) {
                // Best-effort.
            }
        }

        // cancelled reports either a pause or a cancel. Only the newest lanes, up to the lane
        // count, stay visible.
        update { p ->
            p.copy(
                currentTitle = null,
                finished = true,
                cancelled = stopRequested || cancelled,
                inFlight = p.inFlight.takeLast(parallel),
            )
        }
    }

    /** Downloads once; a retryable failure gets one more try after two seconds. */
    private fun downloadWithRetry(
        pending: PendingTrack,
        api: SubsonicApi,
        settings: RockboxSendSettings,
        byteProgress: (Float) -> Unit,
    ): StagedFile? {
        // Called on lane threads, where the two-second wait uses Thread.sleep and blocks that IO
        // thread. The second try is skipped when a stop arrives during the wait. On a second
        // failure the error is marked as retried; on success the error and retryable flag are
        // cleared.
        val first = downloadTrack(pending.track, api, settings, pending, byteProgress)
        if (first != null) return first
        if (pending.retryable && !stopRequested && !cancelled) {
            pending.attempted = true
            Thread.sleep(2000L)
            if (!stopRequested && !cancelled) {
                val second = downloadTrack(pending.track, api, settings, pending, byteProgress)
                if (second == null) {
                    pending.error = RockboxSendIssue.markRetried(pending.error ?: RockboxSendIssue.failureReason(null))
                } else {
                    pending.error = null
                    pending.retryable = false
                }
                return second
            }
            return null
        }
        return null
    }

    private fun downloadTrack(
        track: Track,
        api: SubsonicApi,
        settings: RockboxSendSettings,
        pending: PendingTrack?,
        byteProgress: (Float) -> Unit,
    ): StagedFile? {
        // The transcode plan's maximum bitrate and format are appended as query parameters only
        // when set. Any exception while building the URL counts as no link.
        val transcodePlan = RockboxTranscodeResolver.resolveTranscodePlan(track, settings)
        val url = try { api.getStreamUrl(track.id, Bitrate.ORIGINAL) +
            listOfNotNull(transcodePlan.maxBitRateKbps?.let { "&maxBitRate=$it" }, transcodePlan.format?.let { "&format=$it" }).joinToString("") } catch (_: Throwable) { null }
        if (url == null) {
            pending?.error = "The server did not give a download link for this track."
            return null
        }

        // Expected size when the server sends no Content-Length.
        val estimate: Double = if (transcodePlan.format != "raw") {
            settings.bitrateKbps * 125.0 * (track.duration ?: 0)
        } else if ((track.size ?: 0L) > 0L) {
            (track.size ?: 0L).toDouble()
        } else {
            (track.bitRate ?: settings.bitrateKbps) * 125.0 * (track.duration ?: 0)
        }

        // Each download gets a random staging name, so parallel lanes never share a file.
        val temp = File(stagingDir(), "nb-${UUID.randomUUID()}.part")
        var received = 0L
        var contentLength = -1L
        try {
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.code != 200) error("HTTP ${response.code}")
                val body = response.body ?: error("empty body")
                contentLength = body.contentLength()
                val expected = contentLength.takeIf { it > 0L }?.toDouble() ?: estimate
                temp.outputStream().use { out ->
                    val input = body.byteStream()
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checked before every 64 KiB read, so a stop ends the download within one
                        // chunk.
                        if (stopRequested || cancelled) error("cancelled")
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        received += read
                        if (expected > 0.0) {
                            // Capped at 0.99 so the lane reaches 1 only when the writer marks it
                            // done; e.g. 5 MB received of an expected 4 MB still shows 0.99.
                            byteProgress((received / expected).toFloat().coerceAtMost(0.99f))
                        }
                    }
                }
            }
        } catch (err: Throwable) {
            try { temp.delete() } catch (_: Throwable) {}
            pending?.error = RockboxSendIssue.failureReason(err)
            // Both the error text and whether one more try is allowed come from the caught
            // exception.
            pending?.retryable = RockboxSendIssue.isRetryable(err)
            return null
        }

        val disk = temp.length()
        // The staged size is checked together with Content-Length. A non-null result rejects the
        // file, deletes it and sets the error, so nothing is written to the player.
        val problem = RangeFactory.createRange(disk, contentLength)
        if (problem != null) {
            System.err.println(
                "[RenleVo] #722 rejected ${track.id}: ${problem.describe()}. Network delivered $received B, " +
                    "staged on this computer $disk B, Content-Length $contentLength. Nothing was written to the player."
            )
            try { temp.delete() } catch (_: Throwable) {}
            pending?.error = "The transfer was rejected: ${problem.describe()}."
            return null
        }

        return StagedFile(temp, received, contentLength)
    }

    /**
     * Per-track state shared between a lane, the retry logic and the writer across threads, hence
     * the volatile fields.
     */
    private class PendingTrack(
        val track: Track,
        val deviceRel: String,
        val destFile: File,
        val skip: Boolean,
    ) {
        @Volatile var result: StagedFile? = null
        @Volatile var attempted: Boolean = false
        @Volatile var error: String? = null
        @Volatile var retryable: Boolean = false
    }

    private class StagedFile(val file: File, val received: Long, private val declaredLength: Long)

    /** The staging folder; on first use per process, staged files older than a day are deleted. */
    private fun stagingDir(): File {
        /**
         * The sweep runs once per sender, on the first call. It removes files last modified more
         * than 24 hours ago, and errors are ignored.
         */
        val dir = File(AppDirectories.cacheDir().toFile(), "rockbox-staging").apply { mkdirs() }
        if (cleanupDone.compareAndSet(false, true)) {
            val staleBefore = System.currentTimeMillis() - 24L * 60L * 60L * 1000L
            try {
                dir.listFiles()?.forEach { file ->
                    if (file.isFile && file.lastModified() < staleBefore) file.delete()
                }
            } catch (_: Throwable) {}
        }
        return dir
    }

    /** Saves the cover art next to the track, scaled to the configured size. */
    private fun writeCover(track: Track, dir: File, api: SubsonicApi, settings: RockboxSendSettings) {
        // Falls back to the track id when there is no cover art id. A non-200 response, an empty
        // body, or an image that cannot be decoded or re-encoded leaves no cover, and an existing
        // cover.jpg is overwritten.
        val coverId = track.coverArtId ?: track.id
        try {
            val url = api.getCoverArtUrl(coverId, settings.artSizePx)
            val bytes = http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.code != 200) return
                response.body?.bytes() ?: return
            }
            val resized = resizeCover(bytes, settings.artSizePx) ?: return
            File(dir, "cover.jpg").writeBytes(resized)
        } catch (_: Throwable) {}
    }

    /** Writes a send log when there are issues, keeping the ten newest logs. */
    private fun writeLog(progress: RockboxSendProgress) {
        // The file name carries a timestamp to the second. Afterwards, every file starting with
        // "sync-" is sorted newest first by modification time, and all but the first ten are
        // deleted. All errors are ignored.
        if (progress.issues.isEmpty()) return
        try {
            val dir = AppDirectories.dataDir().resolve("rockbox-logs").toFile()
            dir.mkdirs()
            val stamp = SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US).format(Date())
            File(dir, "sync-$stamp.txt").writeText(
                RockboxSendIssue.buildReport(progress.issues, progress.issuesOverflow, progress.failed, progress.skipped)
            )
            dir.listFiles(FileFilter { isSyncLog(it) })
                ?.sortedByDescending { it.lastModified() }
                ?.drop(10)
                ?.forEach { old ->
                    try { old.delete() } catch (_: Throwable) {}
                }
        } catch (_: Throwable) {}
    }

    private fun isSyncLog(file: File): Boolean = file.isFile && file.name.startsWith("sync-")

    /** Optional playlist file in the device's playlists folder. */
    fun writePlaylist(
        name: String,
        entries: List<Pair<String, Track>>,
        device: RockboxDevice,
    ) {
        // Written as UTF-8 with the .m3u8 extension; an existing playlist with the same sanitized
        // name is overwritten.
        val safe = TrackPathBuilder.sanitize(name, "Playlist")
        device.playlistsDir.mkdirs()
        File(device.playlistsDir, "$safe.m3u8").writeText(buildPlaylist(entries), Charsets.UTF_8)
    }

    companion object {
        /** M3U8 text for the given device paths and tracks. */
        fun buildPlaylist(entries: List<Pair<String, Track>>): String {
            val sb = StringBuilder()
            // Each entry is an EXTINF line followed by the device path. Example: duration 215,
            // artist "Band" and title "Song" give "#EXTINF:215,Band - Song". An empty or missing
            // artist gives just the title, and a missing duration gives 0.
            sb.append("#EXTM3U\n")
            for ((relPath, track) in entries) {
                sb.append("#EXTINF:${track.duration ?: 0}," +
                        "${track.artist.orEmpty().let { a -> if (a.isEmpty()) track.title else "$a - ${track.title}" }}\n")
                sb.append(relPath).append("\n")
            }
            return sb.toString()
        }

        /** Caps a cover image's long edge and re-encodes it as JPEG. */
        fun resizeCover(jpeg: ByteArray, maxDim: Int): ByteArray? {
            // Only shrinks, never enlarges. Example: 1200x800 with maxDim 300 gives ratio 0.25 and
            // 300x200, while a 200x100 image stays 200x100. A maxDim below 16 is raised to 16.
            // Drawing into an RGB image drops any alpha before JPEG encoding. Undecodable input, a
            // failed encode or any exception returns null.
            return runCatching {
                val img = ImageIO.read(ByteArrayInputStream(jpeg)) ?: return null
                val side = maxOf(maxOf(img.width, img.height), 1)
                val target = maxOf(16, maxDim)
                val ratio = if (side > target) target.toDouble() / side else 1.0
                val w = maxOf(1, (img.width * ratio).toInt())
                val h = maxOf(1, (img.height * ratio).toInt())
                val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                val g = out.createGraphics()
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                g.drawImage(img, 0, 0, w, h, null)
                g.dispose()
                val sink = ByteArrayOutputStream()
                if (!ImageIO.write(out, "jpg", sink)) return null
                sink.toByteArray()
            }.getOrNull()
        }
    }
}
