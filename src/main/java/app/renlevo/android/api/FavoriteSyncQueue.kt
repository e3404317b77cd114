package app.renlevo.android.api

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Queue heart (favorite / star) changes that could not be sent yet, so they are
 * not lost and can be sent later. The send step is injected by the caller, so
 * this class never imports the Subsonic client directly.
 *
 * Each change has the **direction** of the action: `true` means "star this",
 * `false` means "remove this star" (`unstar`).
 *
 * An entry is kept until the server accepts it. A retryable transport error
 * keeps the entry and stops the flush pass; a Subsonic refusal drops the entry,
 * since no retry can succeed; any other error keeps the entry.
 *
 * If a change arrives while a flush is already running, it stays in the store
 * and a flag makes the running flush loop once more.
 *
 * After a change is held, timed retry passes run after each of [retryDelays].
 */
class FavoriteSyncQueue(
    /** Persistent storage the queue keeps pending changes in. */
    private val store: PendingFavoriteStore,
    /** Current time in ms, injectable for tests. */
    private val nowProvider: () -> Long = ::nowMillis,
    /** Delays between retry passes, in ms. */
    private val retryDelays: List<Long> = defaultRetryDelays,
    /** Scope the timed retry passes run on. */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    /** Whether Offline Mode is active. */
    private val offlineCheck: () -> Boolean = ::isOfflineModeOn,
    /** Whether sync is paused because the server is unreachable. */
    private val syncPausedCheck: () -> Boolean = ::isSyncPaused,
) {
    private val lock = Any()
    private var flushing = false

    // "A change arrived while a flush was running", the flush picks it up in
    // the next loop round, so it is not lost even if the change lands after the
    // last send call.
    private var retryRequested = false

    // Running timed retry pass, if any.
    private var retryJob: Job? = null

    // Pending changes are stamped with the server they were made against.
    // Entries stamped null match any server; entries stamped with another
    // server are left out. Changing the key cancels the running retry pass.
    @Volatile private var _serverKey: String? = null
    var serverKey: String?
        get() = _serverKey
        set(value) {
            synchronized(lock) {
                // Returning inside synchronized leaves the setter, so an unchanged key does not
                // cancel the running retry pass.
                if (value == _serverKey) return
                _serverKey = value
            }
            // a running retry pass belongs to the old server
            cancelRetry()
        }

    /** Called after a flush that sent or dropped at least one change. */
    @Volatile var changeListener: ((FavoriteFlushOutcome) -> Unit)? = null

    /** Called when a change is held in the queue instead of being delivered. */
    @Volatile var queuedCallback: (() -> Unit)? = null

    fun cancelRetry() {
        synchronized(lock) {
            retryJob?.cancel()
            retryJob = null
        }
    }

    private fun filterForServer(store: List<PendingFavorite>): List<PendingFavorite> {
        val key = serverKey
        // Entries stamped null go out to whichever server is current.
        return store.filter { it.serverKey == null || it.serverKey == key }
    }

    val pendingFavorites: List<PendingFavorite> get() = synchronized(lock) { filterForServer(store.load()) }

    val hasPendingFavorites: Boolean get() = pendingFavorites.isNotEmpty()

    /**
     * Null means no held change for this item; otherwise the direction still waiting to be sent.
     */
    fun getPendingStarred(kind: FavoriteKind, itemId: String): Boolean? =
        pendingFavorites.lastOrNull { it.kind == kind && it.itemId == itemId }?.starred

    fun enqueueFavorite(starred: Boolean, kind: FavoriteKind, itemId: String) {
        synchronized(lock) {
            val k = serverKey
            val current = store.load()
            // Drops earlier changes for the same item that are visible to this server, so the
            // store holds at most one such entry per item and the last tap wins.
            val list = current.filterNot { it.kind == kind && it.itemId == itemId && (it.serverKey == null || it.serverKey == k) }
            // Appended at the end and stamped with the current key; getPendingStarred relies on
            // this order through lastOrNull.
            store.save(list + PendingFavorite(kind, itemId, starred, nowProvider(), k))
            // A change arriving while a flush runs: do not lose it (it stays in
            // the store anyway), instead raise a flag so the flush picks it up
            // in the next loop round, even if the change lands after the last
            // send call.
            if (flushing) retryRequested = true
        }
    }

    private fun scheduleRetry(sendFn: suspend (kind: FavoriteKind, itemId: String, star: Boolean) -> Unit) {
        // A change was kept: start the retry sequence (or restart it from the
        // first step).
        if (retryDelays.isEmpty()) return
        synchronized(lock) {
            // A new held change restarts the sequence from its first delay instead of running two
            // sequences side by side.
            retryJob?.cancel()
            val k = serverKey
            retryJob = scope.launch {
                retryDelays.forEachIndexed { i, delayMs ->
                    delay(delayMs)
                    // The key is captured at launch; a pass started for one server stops rather
                    // than flush against another.
                    if (serverKey != k) return@launch   // server switched away: never send these changes against the NEW server
                    // Checked after each delay, so the sequence ends early once every held change
                    // has gone.
                    if (!hasPendingFavorites) return@launch   // nothing is waiting, no point in further passes
                    if (offlineCheck()) {
                        // Offline Mode is on: skip this pass and wait for the next one.
                        println("[FAVORITE_KEPT] retry ${i + 1} of ${retryDelays.size} skipped, Offline Mode is on")
                    } else {
                        println("[FAVORITE_KEPT] retry ${i + 1} of ${retryDelays.size}: sending ${pendingFavorites.size} kept heart(s)")
                        // If a flush is already running, this call returns an empty outcome and
                        // only makes the running flush loop once more.
                        flushPending(sendFn)
                    }
                }
                if (hasPendingFavorites) {
                    println("[FAVORITE_KEPT] ${pendingFavorites.size} heart(s) still kept after the last retry, waiting for the next trigger")
                }
            }
        }
    }

    /**
     * Try to send the kept changes now. Nothing is sent while Offline Mode is
     * on or the server looks unreachable; the entries stay kept.
     */
    suspend fun retryPending(sendFn: suspend (kind: FavoriteKind, itemId: String, star: Boolean) -> Unit) {
        if (!hasPendingFavorites) return
        if (Blocking.isBlocked()) return   // Offline Mode is on: keep the changes
        if (ReachabilityMonitor.unreachableFlow.value) return

        flushPending(sendFn)
    }

    /**
     * Store a change first (so a kill right after the tap cannot lose it), then,
     * unless Offline Mode is on or sync is paused, send the whole kept backlog
     * and report whether this change was delivered or is still held.
     */
    suspend fun setFavoriteStarred(
        starred: Boolean,
        kind: FavoriteKind,
        itemId: String,
        sendFn: suspend (kind: FavoriteKind, itemId: String, star: Boolean) -> Unit,
    ): FavoriteSendState {
        enqueueFavorite(starred, kind, itemId)
        if (offlineCheck() || syncPausedCheck()) {
            // Schedules retries even while offline; each pass skips itself while Offline Mode
            // stays on.
            scheduleRetry(sendFn)
            queuedCallback?.invoke()
            return FavoriteSendState.QUEUED   // held until a retry pass or the next trigger
        }
        val flush = flushPending(sendFn, FavoriteKey(kind, itemId))
        // A re-entrant flush cannot tell whether it delivered the change, so
        // ask the store whether the change is still held.
        val stillHeld = getPendingStarred(kind, itemId) != null
        if (stillHeld) {
            // The change is still held: schedule the retry passes.
            scheduleRetry(sendFn)
            queuedCallback?.invoke()
        }
        return flush.sendStateOf(FavoriteKey(kind, itemId), stillHeld)
    }

    suspend fun flushPending(
        sendFn: suspend (kind: FavoriteKind, itemId: String, star: Boolean) -> Unit,
        newChange: FavoriteKey? = null,
    ): FavoriteFlushOutcome {
        synchronized(lock) {
            if (flushing) {
                // Re-entrant trigger (e.g. a delayed retry overlapping a manual
                // change): raise retryRequested. The late change stays in the
                // store and the running flush loops once more, so it is not lost.
                retryRequested = true
                // A re-entrant call reports nothing delivered even if the running flush later
                // sends the change.
                return FavoriteFlushOutcome(listOf(), stoppedOffline = false, deliveredKept = false)
            }
            flushing = true
        }

        val result = ArrayList<FavoriteKey>()
        val dropped = ArrayList<FavoriteKey>()
        var retryableFailed = false
        try {
            while (true) {
                val entries = synchronized(lock) {
                    // The flag is cleared under the same lock as the snapshot, so any enqueue
                    // after this point sets it again and forces one more round.
                    retryRequested = false
                    filterForServer(store.load())
                }

                for (entry in entries) {
                    // Skip entries removed since the snapshot.
                    val stillPending = synchronized(lock) { entry in store.load() }
                    if (!stillPending) continue
                    try {
                        sendFn(entry.kind, entry.itemId, entry.starred)

                        removePending(entry)
                        result.add(entry.key)
                    } catch (ex: Throwable) {
                        // Catching Throwable would also catch coroutine cancellation, so it is
                        // rethrown; otherwise cancelRetry could not stop a pass and the send would
                        // count as an ordinary error.
                        if (ex is CancellationException) throw ex
                        when {
                            // Real transport/server trouble: keep the entry, stop the
                            // entire flush pass, rather than wait for each entry to
                            // fail separately.
                            RatingSyncQueue.isTransient(ex) -> {
                                retryableFailed = true
                                // Leaves only the inner for loop; the check after the loop ends
                                // the outer while as well.
                                break
                            }
                            // Server refusal: the item is not on the server (any
                            // longer). No retry helps, so drop the entry instead of
                            // keeping it in the queue forever.
                            ex is ApiErrors.ServerErrorException && ex.code in RatingSyncQueue.retryCodes -> {
                                println(
                                    "[FAVORITE_DROPPED] server refused ${if (entry.starred) "star" else "unstar"} for ${entry.kind} ${entry.itemId}: Subsonic error ${ex.code} ${ex.serverMessage}",
                                )
                                removePending(entry)
                                dropped.add(entry.key)
                            }
                            // Any other error keeps the entry.
                            else -> println(
                                "[FAVORITE_KEPT] ${if (entry.starred) "star" else "unstar"} for ${entry.kind} ${entry.itemId} kept after an unexpected error: ${ex::class.simpleName}: ${ex.message}",
                            )
                        }
                    }
                }
                if (retryableFailed) break
                val again = synchronized(lock) { retryRequested }
                if (!again) break
            }
        } finally {
            // Runs even when cancellation or an exception escapes. If flushing stayed true, every
            // later flush would return an empty outcome at once and nothing would ever be sent
            // again.
            synchronized(lock) { flushing = false }
        }
        // Whether this pass sent or dropped the change the caller submitted.
        val delivered = (result + dropped).any { it == newChange }
        val outcome = FavoriteFlushOutcome(result, retryableFailed, dropped, delivered)
        // Not called for a pass where every send failed or nothing was pending.
        if (result.isNotEmpty() || dropped.isNotEmpty()) changeListener?.invoke(outcome)
        return outcome
    }

    private fun removePending(entry: PendingFavorite) {
        synchronized(lock) {
            val list = store.load()
            // Removes only the first equal entry; the list is saved only when one was found.
            val idx = list.indexOf(entry)
            if (idx >= 0) {
                val updated = list.toMutableList()
                updated.removeAt(idx)
                store.save(updated)
            }
        }
    }

    companion object {
        /** Wall clock in ms. The default current-time provider. */
        private fun nowMillis(): Long = System.currentTimeMillis()

        /** Whether Offline Mode is active. */
        private fun isOfflineModeOn(): Boolean = Blocking.isBlocked()

        /** True when sync is held for a server that is unreachable. */
        private fun isSyncPaused(): Boolean = ReachabilityMonitor.unreachableFlow.value

        /** Joins the trimmed, lowercased [prefix] and [suffix] with `|`. */
        fun formatKey(prefix: String, suffix: String): String =
            "${prefix.trim().lowercase()}|$suffix"

        /**
         * Delays add up: with these defaults the passes run about 15 s, 75 s and 375 s after
         * scheduling.
         */
        private val defaultRetryDelays: List<Long> = listOf(15_000L, 60_000L, 5 * 60_000L)
    }
}
