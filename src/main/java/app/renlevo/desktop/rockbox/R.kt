/*
 * Copies a queue of pending tracks onto a player in parallel lanes. A scheduler hands out lane
 * indexes. Each lane fetches its track into a staged temp file in a background IO coroutine, then
 * reports back by sending its index on a channel. A single loop receives those indexes, frees the
 * lane, starts the next batch and then writes the finished track to its destination, deleting the
 * temp afterwards. Results go into shared progress state under the caller's lock. Each lane's bar
 * runs from 0 to 0.5 while fetching, holds at 0.5 while waiting, and ends at 1.0.
 */
package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.LaneScheduler
import app.renlevo.android.model.Track
import app.renlevo.desktop.rockbox.RockboxSendProgress.Lane.LaneState
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Instances are passed into the copy loop, which calls downloadWithRetry and prepareFolder on
 * them.
 */
class R {

    /**
     * Orders files by name in descending order, because the arguments reach compareValues swapped:
     * "b.mp3" sorts before "a.mp3".
     */
    private object FileNameComparator : Comparator<File> {
        override fun compare(a: File, b: File): Int = compareValues(b.name, a.name)
    }

    internal companion object CopyLoop {

        /**
         * Launches a fetch for every lane the [LaneScheduler] admits and, as
         * each finished lane index arrives on [finished], writes that track
         * onto the player and admits the next batch.
         */
        internal suspend fun launchCopy(
            scope: CoroutineScope,
            scheduler: LaneScheduler,
            sender: R,
            finished: Channel<Int>,
            pending: List<IndexedValue<PendingTrack>>,
            stagedFiles: ConcurrentHashMap.KeySetView<File, Boolean>,
            placedTracks: Array<Pair<String, Track>?>,
            job: RockboxSendJob,
            preparedFolders: HashSet<String>,
            api: SubsonicApi,
            settings: RockboxSendSettings,
            skipCurrentTrack: Boolean,
            laneLimit: Int,
            laneStates: Set<LaneState>,
            lock: Any,
            progressRef: Ref.ObjectRef<RockboxSendProgress?>,
            finishedCount: AtomicInteger,
            total: Int,
            library: LibraryFileConfig,
        ) {
            // The first batch is whatever the scheduler admits before any lane has finished; every
            // scheduler call here holds its monitor so takeBatch, release and finish never
            // interleave.
            val firstBatch = synchronized(scheduler) { scheduler.takeBatch() }
            for (laneIndex in firstBatch) {
                launchTransfer(
                    pending, skipCurrentTrack, scope, laneLimit, laneStates, lock, progressRef, sender, api, settings,
                    finished, stagedFiles, finishedCount, total, laneIndex,
                )
            }
            // Each pass handles one finished lane; the stop check comes first so a stop seen
            // between lanes finishes the scheduler and leaves the loop at once.
            while (true) {
                if (isCancelled(sender) || isStopRequested(sender)) {
                    synchronized(scheduler) { scheduler.finish() }
                    break
                }
                val result = synchronized(scheduler) { scheduler.isDone() }
                // isDone is read before receiving. A result already buffered is always taken
                // first; only when none is waiting does done end the loop, otherwise the loop
                // suspends until some lane sends its index.
                val received = finished.tryReceive().getOrNull() ?: if (result) break else finished.receive()
                // Release the finished lane, finish when stopping, and take the
                // next batch, all under the scheduler's lock.
                val nextBatch = synchronized(scheduler) {
                    scheduler.release(received)
                    // Checking stop again here covers a stop that arrived while the loop was
                    // suspended in receive, so finish runs before takeBatch is asked for more
                    // lanes.
                    if (isCancelled(sender) || isStopRequested(sender)) {
                        scheduler.finish()
                    }
                    scheduler.takeBatch()
                }
                // New lanes start before the finished track is written, so their fetches run
                // alongside the copy below.
                for (indexed in nextBatch) {
                    launchTransfer(
                        pending, skipCurrentTrack, scope, laneLimit, laneStates, lock, progressRef, sender, api,
                        settings, finished, stagedFiles, finishedCount, total, indexed,
                    )
                }
                // received is an index into pending; trackIdx is the track's own position, used as
                // the slot in placedTracks.
                val (trackIdx, task) = pending[received]
                val prep = task.result
                // A null result means the lane's fetch gave nothing, so the track counts as failed
                // and the loop moves on without copying.
                if (prep == null) {
                    // Fetch itself failed - no staged temps.
                    updateProgress(lock, progressRef, sender) { it.copy(failed = it.failed + 1) }
                    failEntry(
                        lock, progressRef, sender, RockboxSendIssue.IssueKind.FAILED, task.track,
                        task.error ?: RockboxSendIssue.defaultMessage(null), task.deviceRel,
                    )
                    updateEntry(lock, progressRef, sender, task.track.id) {
                        it.copy(progress = 1.0f, state = LaneState.FAILED)
                    }
                    finishedCount.incrementCount(total, skipCurrentTrack, lock, progressRef, sender)
                    continue
                }
                updateEntry(lock, progressRef, sender, task.track.id) { it.copy(state = LaneState.WRITING) }
                // Copy staged -> destFile; the staged temp is always removed afterwards.
                val placed = try {
                    FileCopier.copyAtomically(prep.file, task.destFile)
                } finally {
                    try {
                        prep.file.delete()
                    } catch (_: Throwable) {
                    }
                    stagedFiles.remove(prep.file)
                    // Clearing result drops the task's reference to the temp that was just
                    // deleted.
                    task.result = null
                }
                when (placed) {
                    is FileCopier.CopyResult.Success -> {
                        placedTracks[trackIdx] = task.deviceRel to task.track
                        // If the job already held a file for this track, the first character of
                        // its stored path is dropped and the rest resolved under cacheDir(). That
                        // old file is deleted only when it differs from the new destination, so a
                        // copy that overwrote it in place is kept.
                        job.files[task.track.id]?.let { prevRel ->
                            val oldFile = File(library.cacheDir(), prevRel.drop(1))
                            if (oldFile != task.destFile) runCatching { oldFile.delete() }
                        }
                        // preparedFolders.add returns true only the first time a folder path is
                        // seen, so prepareFolder runs once per destination folder across all
                        // tracks.
                        task.destFile.parentFile?.takeIf { preparedFolders.add(it.absolutePath) }?.let { dir ->
                            sender.prepareFolder(task.track, dir, api, settings)
                        }
                        // A success counts as a replacement when job.files already held this
                        // track's id; with skipCurrentTrack the shared current bar is left alone.
                        updateProgress(lock, progressRef, sender) {
                            it.copy(
                                done = it.done + 1,
                                replaced = it.replaced + (if (job.files.containsKey(task.track.id)) 1 else 0),
                                currentProgress = if (skipCurrentTrack) it.currentProgress else 1.0f,
                            )
                        }
                        updateEntry(lock, progressRef, sender, task.track.id) {
                            it.copy(progress = 1.0f, state = LaneState.DONE)
                        }
                    }

                    is FileCopier.CopyResult.ShortWrite -> {
                        // ShortWrite and CopyFailed both count one failure and mark the lane
                        // FAILED at full progress; only the logged text and the issue message
                        // differ.
                        System.err.println(
                            "[RenleVo] #F621 short write onto the player for ${task.track.id}: " +
                                "${placed.describe()}. The server delivered ${prep.received} B to this " +
                                "computer. A full player, a FAT size limit or a pulled cable all look " +
                                "like this; the previous file at ${task.destFile.name} was left untouched."
                        )
                        updateProgress(lock, progressRef, sender) { it.copy(failed = it.failed + 1) }
                        failEntry(
                            lock, progressRef, sender, RockboxSendIssue.IssueKind.FAILED, task.track,
                            "The copy to the player did not finish.", task.deviceRel,
                        )
                        updateEntry(lock, progressRef, sender, task.track.id) {
                            it.copy(progress = 1.0f, state = LaneState.FAILED)
                        }
                    }

                    is FileCopier.CopyResult.CopyFailed -> {
                        System.err.println(
                            "[RenleVo] #F621 write onto the player failed for " +
                                "${task.track.id}: ${placed.reason}"
                        )
                        updateProgress(lock, progressRef, sender) { it.copy(failed = it.failed + 1) }
                        // A blank reason falls back to the same generic message used for short
                        // writes.
                        failEntry(
                            lock, progressRef, sender, RockboxSendIssue.IssueKind.FAILED, task.track,
                            placed.reason.ifBlank { "The copy to the player did not finish." },
                            task.deviceRel,
                        )
                        updateEntry(lock, progressRef, sender, task.track.id) {
                            it.copy(progress = 1.0f, state = LaneState.FAILED)
                        }
                    }
                }
                // Reached for every written track, whether it succeeded or not; fetch failures
                // call this before continue, so each received index is counted once.
                finishedCount.incrementCount(total, skipCurrentTrack, lock, progressRef, sender)
            }
        }

        /** Kicks off the fetch for one lane and sends its index to [finished]
         *  when done - whether it succeeded or failed. */
        private fun launchTransfer(
            tracks: List<IndexedValue<PendingTrack>>,
            skipCurrentTrack: Boolean,
            scope: CoroutineScope,
            laneLimit: Int,
            laneStates: Set<LaneState>,
            lock: Any,
            progressRef: Ref.ObjectRef<RockboxSendProgress?>,
            owner: R,
            api: SubsonicApi,
            settings: RockboxSendSettings,
            finished: Channel<Int>,
            stagedFiles: ConcurrentHashMap.KeySetView<File, Boolean>,
            finishedCount: AtomicInteger,
            total: Int,
            laneIndex: Int,
        ) {
            // laneIndex picks the task from the pending list. The same index is later sent to
            // finished and released in the scheduler.
            val task = tracks[laneIndex].value
            markFetching(laneLimit, laneStates, lock, progressRef, owner, task.track, LaneState.FETCHING, 0f)
            // With skipCurrentTrack, the shared current title, artist and progress are not updated
            // by this function or its fetch callback.
            if (!skipCurrentTrack) {
                updateProgress(lock, progressRef, owner) {
                    it.copy(currentTitle = task.track.title, currentArtist = task.track.artist, currentProgress = 0f)
                }
            }
            // The fetch runs on the IO dispatcher inside the caller's scope, so this function
            // returns at once and the copy loop learns of completion only through finished.
            scope.launch(Dispatchers.IO) {
                val fetched = owner.downloadWithRetry(task, api, settings) { fraction ->
                    if (!skipCurrentTrack) {
                        updateProgress(lock, progressRef, owner) { it.copy(currentProgress = fraction) }
                    }
                    // Fetching fills the first half of the lane's bar.
                    updateEntry(lock, progressRef, owner, task.track.id) {
                        // Fetching maps to the first half of the lane bar: a fraction of 0.4 shows
                        // as 0.2, and anything past 1.0 is capped at 0.5.
                        it.copy(progress = (fraction * 0.5f).coerceIn(0.0f, 0.5f), state = LaneState.FETCHING)
                    }
                }
                if (fetched != null) {
                    // The staged file stays in stagedFiles while it waits for the copy loop, which
                    // removes it after copying.
                    stagedFiles.add(fetched.file)
                    task.result = fetched
                } else {
                    task.result = null
                }
                // A finished fetch parks at 0.5 in WAITING until the copy loop writes it; a failed
                // one goes straight to FAILED at 1.0.
                updateEntry(lock, progressRef, owner, task.track.id) {
                    if (task.result == null) {
                        it.copy(progress = 1.0f, state = LaneState.FAILED)
                    } else {
                        it.copy(progress = 0.5f, state = LaneState.WAITING)
                    }
                }
                // Sending the index is the hand-off: the copy loop reads task.result only after
                // receiving it, so the result is set before this send.
                finished.send(laneIndex)
            }
        }
    }
}
