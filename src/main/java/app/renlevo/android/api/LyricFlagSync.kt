package app.renlevo.android.api

import app.renlevo.android.model.KeyValueStore2
import app.renlevo.android.model.LyricsCacheHolder
import app.renlevo.android.model.ServerConfig
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Singleton wiring for the kept-lyrics flag sync: one sync worker over a queue persisted in
 * the settings store, flushed on request.
 */
object LyricFlagSync {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The one sync object, as callers that hold it by name read it. */
    val instance: LyricFlagSync get() = this

    @Volatile
    private var syncWorker: LyricFlagSyncWorker? = null

    @Volatile
    private var settingsStore: KeyValueStore2? = null

    @Volatile
    private var configProvider: () -> ServerConfig? = { null }

    // Collector of the feature flag, started together with the worker in start().
    private var syncJob: Job? = null

    // Time of the last accepted requestSync() trigger, used to throttle it.
    private val lastTriggerMs = AtomicLong(0L)

    /** Stores the settings store and config provider, builds the sync worker on the first
     *  call, then refreshes the worker for the current server. */
    @Synchronized
    fun start(
        settings: KeyValueStore2,
        configProvider: () -> ServerConfig?,
        apiProvider: () -> SubsonicApi?,
    ) {
        this.settingsStore = settings
        this.configProvider = configProvider
        // The worker, queue and flag collector are built only on the first start(); later calls
        // just replace the store and provider, then refresh.
        if (syncWorker == null) {
            val queue = FavoriteSyncQueue(
                PendingFavoritesStore(
                    readSource = { settings.getValue("renlevo.pendingLyricsFlags") },
                    writeSink = { json -> settings.setValue("renlevo.pendingLyricsFlags", json.orEmpty()) },
                ),
            )
            val worker = LyricFlagSyncWorker(
                api = queue,
                serverProvider = { apiProvider()?.let(PlaylistAdapters::adapt) },
                // Reads the provider stored on this object, so a later start() call is honoured.
                accountNameProvider = { this.configProvider()?.username },
                tokenProvider = { buildFlagKey() },
            )
            syncWorker = worker
            LyricsCacheHolder.setConfig(worker)
            // Flush once whenever the flag drops from true to false.
            syncJob = scope.launch {
                // Seeded with the current value because the state flow replays it first, so
                // collecting alone never triggers a flush.
                var previous = Blocking.blockedFlow.value
                Blocking.blockedFlow.collect { current ->
                    if (previous && !current) flushPending()
                    previous = current
                }
            }
        }
        refresh()
    }

    /** Re-keys the worker's queue for the current server/user and triggers a sync. */
    fun refresh() {
        // Null when no server is configured, so entries are not tied to a previous server's key.
        syncWorker?.underlyingApi?.serverKey = buildFlagKey()
        launchSync()
    }

    /** Launches a flush of the pending flags; no-op until [start] has built the worker. */
    fun launchSync() {
        if (syncWorker == null) return
        scope.launch { flushPending() }
    }

    /** Throttled [launchSync]: skipped if a trigger was accepted less than 30s before [now],
     *  or if a concurrent caller won the race for this one. */
    fun requestSync(now: Long = System.currentTimeMillis()) {
        val last = lastTriggerMs.get()
        // A zero timestamp means no trigger yet, so the first request always passes; last 100_000
        // and now 120_000 is 20s, so it is skipped.
        if (last != 0L && now - last < 30_000) return
        // Fails if another caller updated the timestamp after the read, so only one of the racing
        // callers launches.
        if (!lastTriggerMs.compareAndSet(last, now)) return
        launchSync()
    }

    /** Key for the current server and user, or null when no server is configured. */
    private fun buildFlagKey(): String? {
        val config = configProvider() ?: return null
        return FavoriteSyncQueue.formatKey(config.baseUrl, config.username)
    }

    /** Flushes the pending flags against the lyrics cache of the current server. Returns false
     *  when [start] hasn't run or no server is configured. */
    suspend fun flushPending(): Boolean {
        val worker = syncWorker ?: return false
        val store = settingsStore ?: return false
        val config = configProvider() ?: return false
        // Resolved on every flush so the sync targets the currently configured server and user.
        val cache = LyricsCacheHolder.openSession(config.baseUrl, config.username, store)
        return worker.syncFlags(cache)
    }
}
