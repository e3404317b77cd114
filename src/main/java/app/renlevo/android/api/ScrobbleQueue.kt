package app.renlevo.android.api

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The offline-proof [PendingScrobble] queue. Disk load/save goes through the
 * injected store; the actual submission is passed in by the caller.
 *
 * Thread-safety lives here, not at the call sites:
 * - [enqueue], [clearPending], and [flush]'s persist step all run under
 *   [mutex], so an enqueue can never write a stale snapshot over a concurrent
 *   flush.
 * - Only one [flush] runs at a time ([flushing]).
 * - [clearPending] bumps [generation]; a flush that raced across a clear sees
 *   the bump and does NOT write a pending list back.
 *
 * Once [start]ed, it flushes itself: when the server is back, when Offline Mode is turned off,
 * when the app comes back, when a new client appears and once at launch if there is a backlog.
 * While a backlog remains, a retry beat runs every [retryIntervalMs].
 */
class ScrobbleQueue(
    private val api: PendingScrobbleStore,
    private val maxSize: Int,
    /** Diagnostic log sink. */
    private val log: (String) -> Unit,
    /** Invoked after a state change the UI should reflect (queue count). */
    private val onDone: () -> Unit,
) {
    private val mutex = Mutex()
    private val flushing = AtomicBoolean(false)

    /** Bumped by [clearPending]; lets an in-flight [flush] detect it raced a clear. */
    @Volatile
    private var generation = 0L

    /** Snapshot of the queue, read under the lock (so it never observes a half-written list). */
    suspend fun loadPending(): List<PendingScrobble> = mutex.withLock { api.loadPendingScrobbles() }

    /** Queue one scrobble for later submission (online attempt failed). */
    suspend fun enqueue(item: PendingScrobble) {
        mutex.withLock {
            val updated = PendingScrobble.appendCapped(api.loadPendingScrobbles(), item, maxSize)
            api.savePendingScrobbles(updated)
        }
        // The callback runs after the lock is released, so the UI hook never runs while holding
        // the mutex.
        onDone()
    }

    /** User cleared the queue from settings. Supersedes any in-flight flush. */
    suspend fun clearPending() {
        mutex.withLock {
            // The bump shares the lock with flush's generation check, so that check sees the clear
            // either entirely before or entirely after it.
            generation++
            api.savePendingScrobbles(emptyList())
        }
    }

    /**
     * Try to submit one scrobble right away; on failure queue it for
     * replay, on success flush the queue through the same [send]. Returns
     * whether the submission went through.
     *
     * Cancellation-aware: if the caller's coroutine is cancelled while the send
     * is suspended, the play is **queued before the cancellation
     * propagates**, so an interrupted send loses no play.
     */
    suspend fun submit(trackId: String, timeMs: Long, send: suspend (String, Long) -> Unit): Boolean {
        try {
            send(trackId, timeMs)
        } catch (c: CancellationException) {
            // The enqueue runs NonCancellable because the coroutine is already cancelled, and
            // withLock would throw before the play got queued.
            withContext(NonCancellable) { enqueue(PendingScrobble(trackId, timeMs)) }
            throw c
        } catch (t: Exception) {
            log("[scrobble] submission FAILED for $trackId, queued for later: $t")
            enqueue(PendingScrobble(trackId, timeMs))
            if (scope != null) scheduleRetry()
            return false
        }
        flush(send)
        return true
    }

    /**
     * Drain the pending queue (oldest first) through [send], keeping what still
     * needs to be submitted.
     *
     * Stops at the FIRST play the server gave no answer about. That play and
     * everything after it are left exactly as they are.
     *
     * * **Success** — submitted; leaves the queue.
     * * **Permanent failure** (the server refuses it) — stays queued with its
     *   attempt count bumped, and the flush goes on; once it has been refused
     *   5 times it is dropped.
     * * **Anything else** — STAYS queued unchanged, and the flush stops.
     *
     * Only one flush runs at a time ([flushing]); the submissions themselves
     * run outside the mutex (slow network) — only the persist step locks it, and
     * only if no [clearPending] raced in (see [generation]).
     */
    suspend fun flush(send: suspend (String, Long) -> Unit) {
        // A flush that finds one already running returns at once without waiting for it, and
        // leaves the pending list untouched.
        if (!flushing.compareAndSet(false, true)) return
        try {
            // The snapshot and the generation are read under one lock, so a clear cannot fall
            // between them.
            val (pending, startGen) = mutex.withLock { api.loadPendingScrobbles() to generation }
            // Returning here still runs the finally block, which resets the flag.
            if (pending.isEmpty()) return

            // Everything from keepFrom on is kept unsent. stoppedAt/cancellation
            // record why we stopped early, for logging and for re-throwing below.
            var keepFrom = pending.size
            var stoppedAt: Int? = null
            val keep = mutableListOf<PendingScrobble>()
            var cancellation: CancellationException? = null

            for ((index, item) in pending.withIndex()) {
                try {
                    send(item.trackId, item.timeMs)
                    // submitted: leaves the queue.
                } catch (c: CancellationException) {
                    // Caller cancelled mid-submit. Keep the rest intact and propagate
                    // the cancellation after persisting.
                    keepFrom = index
                    cancellation = c
                    break
                } catch (e: Exception) {
                    if (!ErrorClassifier.isPermanent(e)) {
                        keep += item // no decision possible: kept
                        keepFrom = index + 1
                        stoppedAt = index
                        log("[scrobble] FLUSH stopped at $index/${pending.size}: no answer about the play ($e), ${pending.size - index} kept as they are")
                        break
                    }
                    // A permanent refusal: kept with a bumped attempt count, dropped
                    // once it has been refused 5 times.
                    val bumped = item.copy(attempts = item.attempts + 1)
                    // An item reaches 5 on its fifth refusal, counting from attempts = 0, and is
                    // then left out of keep.
                    if (bumped.attempts >= PendingScrobble.MAX_ATTEMPTS) {
                        log("[scrobble] FLUSH dropping ${item.trackId} after ${bumped.attempts} refused attempts")
                    } else {
                        keep += bumped
                    }
                }
            }
            // After a full pass keepFrom equals the size, so nothing is added. After a
            // cancellation the interrupted play is appended here unchanged. After a stop it was
            // already added with keep, so this starts one past it.
            keep += pending.subList(keepFrom, pending.size)

            // Persist the outcome — under the lock, and only if no
            // clearPending() raced in while we were off submitting. Writing
            // after a clear would resurrect plays the user threw away.
            val persisted = withContext(NonCancellable) {
                mutex.withLock {
                    if (generation != startGen) return@withLock false
                    // Re-read under the lock and subtract what we submitted, instead
                    // of blind-writing `keep`, so plays enqueued mid-flush survive.
                    val current = api.loadPendingScrobbles()
                    // Suppose the snapshot was [A, B] and C was enqueued mid-flush, so current is
                    // [A, B, C]. Then remaining is [C] and the saved list is keep + [C].
                    val remaining = subtract(current, pending)
                    api.savePendingScrobbles(keep + remaining)
                    true
                }
            }
            if (persisted) onDone()
            if (cancellation == null) {
                log("[scrobble] FLUSH ${pending.size - keep.size}/${pending.size} submitted, " +
                    "${keep.size} still queued${stoppedAt?.let { " (stopped)" } ?: ""}")
            }
            // Re-throw the cancellation; the finally still resets `flushing`.
            cancellation?.let { throw it }
        } finally {
            flushing.set(false)
        }
    }

    // ---- flush triggers ----

    private var scope: CoroutineScope? = null
    private var sender: suspend (String, Long) -> Unit = { _, _ -> }
    private var retryIntervalMs: Long = 60_000
    private val isUnreachable: () -> Boolean = { ReachabilityMonitor.instance.unreachableFlow.value }
    private val isOffline: () -> Boolean = { Blocking.isBlocked() }
    private val lock = Any()
    private var flushJob: Job? = null
    private var retryJob: Job? = null

    private suspend fun hasBacklog(): Boolean = loadPending().isNotEmpty()

    /**
     * Launches the flushes through [send] on server recovery, on Offline Mode ending and for a
     * backlog at launch. A queue starts once; later calls do nothing.
     */
    fun start(
        scope: CoroutineScope,
        send: suspend (String, Long) -> Unit,
        unreachable: Flow<Boolean> = ReachabilityMonitor.instance.unreachableFlow,
        offline: Flow<Boolean> = Blocking.blockedFlow,
        retryIntervalMs: Long = 60_000,
    ) {
        synchronized(lock) {
            if (this.scope != null) return
            this.scope = scope
            this.sender = send
            this.retryIntervalMs = retryIntervalMs
        }
        scope.launch {
            recoveryEvents(unreachable).collect {
                // Recovery events during Offline Mode are dropped.
                if (!isOffline()) flush("the server is back")
            }
        }
        scope.launch {
            observeRecovery(offline).collect {
                if (!isOffline()) flush("Offline Mode is off")
            }
        }
        scope.launch {
            if (!hasBacklog()) return@launch
            // The beat starts before the launch flush, so a backlog that can't be sent now (server
            // unreachable, Offline Mode, or a failed flush) is retried every interval.
            scheduleRetry()
            if (!isUnreachable() && !isOffline()) flush("a backlog at launch")
        }
    }

    /** The app has come to the foreground; skipped during Offline Mode. */
    fun onAppResumed() {
        if (isOffline()) return
        scope?.launch { flush("the app came back") }
    }

    /** A new client has been detected; flushes the queue if it has a backlog. */
    fun onNewClient() {
        synchronized(lock) {
            flushJob = scope?.launch {
                if (hasBacklog()) {
                    log("[scrobble] a new client, flushing the queue")
                    runFlush()
                }
            }
        }
    }

    suspend fun flush(reason: String) {
        // Take the pending new-client flush out under the lock, then wait for it outside.
        val pending = synchronized(lock) {
            val current = flushJob
            flushJob = null
            current
        }
        // Waits for the pending new-client flush so this flush runs after it rather than alongside
        // it.
        pending?.join()
        log("[scrobble] $reason, flushing the queue")
        runFlush()
    }

    /** Starts the retry beat unless one is already active. */
    fun scheduleRetry() {
        synchronized(lock) {
            // Only one beat runs at a time; calls while one is active do nothing.
            if (retryJob?.isActive == true) return
            retryJob = scope?.launch {
                val self = coroutineContext[Job]
                try {
                    while (true) {
                        delay(retryIntervalMs)
                        if (!hasBacklog()) break
                        if (!isUnreachable() && !isOffline()) flush("the retry beat")
                        // Checking again right after a flush ends the beat at once when the queue
                        // has drained, instead of after another full interval.
                        if (!hasBacklog()) break
                    }
                } finally {
                    // Only clear the slot if it still holds this job.
                    synchronized(lock) { if (retryJob === self) retryJob = null }
                }
            }
        }
    }

    private suspend fun runFlush() {
        try {
            flush(sender)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("[scrobble] flush FAILED: $e")
        }
    }

    companion object {
        /**
         * Multiset subtraction: each element of [sent] removes one equal element
         * from [current], returning what enqueue() appended in the meantime.
         */
        fun subtract(
            current: List<PendingScrobble>,
            sent: List<PendingScrobble>,
        ): List<PendingScrobble> {
            // Counts are keyed on trackId and timeMs only, so a copy whose attempts differ still
            // matches. If sent holds two equal plays, two are removed, and a third copy in current
            // is kept.
            val remove = HashMap<Pair<String, Long>, Int>()
            for (s in sent) remove.merge(s.trackId to s.timeMs, 1, Int::plus)
            val out = mutableListOf<PendingScrobble>()
            for (c in current) {
                val k = c.trackId to c.timeMs
                val n = remove[k] ?: 0
                if (n > 0) remove[k] = n - 1 else out += c
            }
            return out
        }
    }
}
