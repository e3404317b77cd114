package app.renlevo.android.api.sync

import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The offline library mirror of the signed-in account: a run of [LibrarySync] into the account's
 * own SQLite index under [directoryProvider], then its covers through the host's [StoreCallbacks].
 * The host keeps the mirror's switch in [SyncFlags.isPaused] and the covers' switch in
 * [SyncFlags.isWifiOnly] (see the desktop's LibrarySyncController); [state] tells what it does.
 */
class LibrarySyncService(
    private val scope: CoroutineScope,
    private val settings: SyncFlags,
    private val directoryProvider: () -> File,
    private val createStore: (File) -> Database,
    private val createCoordinator: (LibrarySource) -> StoreCallbacks,
) {
    private val stateFlow = MutableStateFlow(LibrarySyncState(isEnabled = settings.isPaused, coversEnabled = settings.isWifiOnly))
    val state: StateFlow<LibrarySyncState> = stateFlow.asStateFlow()
    private val indexes = HashMap<String, LibraryIndexStore>()
    private var job: Job? = null

    /** The account's index, opened once; its file is named after the account, which it alone holds. */
    private fun indexFor(userId: String): LibraryIndexStore = synchronized(indexes) {
        indexes.getOrPut(userId) {
            val file = File(directoryProvider(), UUID.nameUUIDFromBytes(userId.toByteArray()).toString() + ".db")
            runBlocking { LibraryIndexStore.create(createStore(file)) }
        }
    }

    /** Mirrors the library of [source] now, when the mirror is on; a run already going is left to finish. */
    fun start(source: LibrarySource) {
        if (!settings.isPaused || job?.isActive == true) return
        val index = indexFor(source.getLibraryId())
        job = scope.launch {
            stateFlow.update { it.copy(isSyncing = true, failed = false, phaseCount = 0, snapshot = index.getMeta()) }
            try {
                val result = LibrarySync(source, index).run(force = false) { progress ->
                    stateFlow.update { it.copy(phase = progress.phase, phaseCount = progress.count) }
                }
                val snapshot = when (result) {
                    is SyncResult.Synced -> result.snapshot
                    is SyncResult.Unchanged -> result.snapshot
                }
                stateFlow.update { it.copy(isSyncing = false, phase = null, snapshot = snapshot, readyScope = source.getLibraryId()) }
                if (settings.isWifiOnly) {
                    val covers = index.getCoverArtIds()
                    val outcome = CacheDownloader.downloadAll(covers, createCoordinator(source)) { done, total ->
                        stateFlow.update { it.copy(coverProgress = done to total) }
                    }
                    stateFlow.update { it.copy(coverProgress = (outcome.fetched + outcome.alreadyStored) to covers.size, coverStop = outcome.stop) }
                }
            } catch (e: CancellationException) {
                stateFlow.update { it.copy(isSyncing = false, phase = null) }
                throw e
            } catch (e: Exception) {
                stateFlow.update { it.copy(isSyncing = false, phase = null, failed = true) }
            }
        }
    }

    /** Stops a running mirror of [source]'s library; what it stored stays. */
    fun stop(source: LibrarySource) {
        job?.cancel()
        stateFlow.update { it.copy(isSyncing = false, phase = null) }
    }

    /** Turns the mirror on (and runs it) or off. */
    fun setEnabled(enabled: Boolean, source: LibrarySource) {
        settings.isPaused = enabled
        stateFlow.update { it.copy(isEnabled = enabled) }
        if (enabled) start(source) else stop(source)
    }

    /** Turns the covers' part of the mirror on or off. */
    fun setWifiOnly(wifiOnly: Boolean, source: LibrarySource) {
        settings.isWifiOnly = wifiOnly
        stateFlow.update { it.copy(coversEnabled = wifiOnly) }
    }

    /** The account's mirrored library, the server asked first. */
    fun storeFor(userId: String): LibraryRepository = LibraryRepository(indexFor(userId), userId, offlineMode = false)

    /** The account's mirrored library as it stands, for when the server is not reachable. */
    fun offlineStoreFor(userId: String): LibraryRepository = LibraryRepository(indexFor(userId), userId, connectivityCheck = { true })

    fun isEnabled(userId: String): Boolean = settings.isPaused
}
