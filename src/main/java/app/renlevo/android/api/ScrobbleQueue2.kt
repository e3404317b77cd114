package app.renlevo.android.api

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Flushes the listen-history queue: when the server is back, when Offline Mode is turned off,
 * when the app comes back, when a new client appears and once at launch if there is a backlog.
 * While a backlog remains, a retry beat runs every [retryIntervalMs].
 */
class ScrobbleQueue(
    private val scope: CoroutineScope,
    private val flush: suspend () -> Unit,
    private val hasBacklog: suspend () -> Boolean,
    private val isUnreachable: () -> Boolean = { ReachabilityMonitor.instance.unreachable.value },
    private val isOffline: () -> Boolean = { Blocking.isBlocked() },
    private val retryIntervalMs: Long = 60_000,
    private val log: (String) -> Unit = { println(it) },
) {
    private val lock = Any()
    private var flushJob: Job? = null
    private var retryJob: Job? = null

    /** Launches the flushes on server recovery, on Offline Mode ending and for a backlog at launch. */
    fun start(
        unreachable: Flow<Boolean> = ReachabilityMonitor.instance.unreachable,
        offline: Flow<Boolean> = Blocking.blockedFlow,
    ) {
        scope.launch {
            unreachable.recoveryEvents().collect {
                // Recovery events during Offline Mode are dropped.
                if (!isOffline()) flush("the server is back")
            }
        }
        scope.launch {
            offline.observeRecovery().collect {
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
        scope.launch { flush("the app came back") }
    }

    /** A new client has been detected; flushes the queue if it has a backlog. */
    fun onNewClient() {
        synchronized(lock) {
            flushJob = scope.launch {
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
            retryJob = scope.launch {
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
            flush.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("[scrobble] flush FAILED: $e")
        }
    }

    companion object
}
