package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs automatic Rockbox syncs for connected devices and publishes their
 * progress as [SyncState].
 */
class RockboxSyncManager(
    private val rockbox: RockboxSendQueue,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    class SyncRequest(
        val api: SubsonicApi?,
        val foreignAllowed: Boolean,
        val canSync: Boolean,
        val settings: RockboxSendSettings,
        val playlistName: String?,
        val playlistId: String?,
        val description: String?,
        val configFile: File,
        val onProgress: (RockboxSendProgress?) -> Unit,
        val onDeviceTracks: List<String>,
    )

    private val lock = Any()

    private val mutableState = MutableStateFlow<SyncState>(SyncState.Idle)
    val state: StateFlow<SyncState> = mutableState

    private var syncJob: Job? = null
    /**
     * Keyed by device path; values are epoch milliseconds.
     */
    private val lastSyncTimes = ConcurrentHashMap<String, Long>()

    @Volatile
    private var running = false

    fun clearError() {
        // Only an Ask state is dismissed; every other state stays.
        if (mutableState.value is SyncState.Ask) mutableState.value = SyncState.Idle
    }

    fun reset() {
        mutableState.value = SyncState.Idle
    }

    /**
     * Only a Done state is dismissed, so a running sync keeps its state.
     */
    fun clearDone() {
        if (mutableState.value is SyncState.Done) mutableState.value = SyncState.Idle
    }

    fun startSync(device: RockboxDevice, request: SyncRequest) {
        synchronized(lock) {
            // At most one sync runs at a time; a call while a sync is active is dropped, not
            // queued.
            if (syncJob?.isActive == true) return
            syncJob = scope.launch {
                runSync(device, request)
            }
        }
    }

    suspend fun runSync(device: RockboxDevice, request: SyncRequest) {
        val config = withContext(Dispatchers.IO) {
            SyncConfigStore.load(SyncConfigStore.configFile(device))
        }

        fun inputs(evidence: EvidenceSearch.Evidence?) = AutoSyncPolicy.AutoSyncInputs(
            request.foreignAllowed,
            true,
            request.api != null,
            running || rockbox.isBusy,
            lastSyncTimes[device.path]?.let { (System.currentTimeMillis() - it) / 1000 },
            config,
            request.playlistName,
            request.playlistId,
            request.onDeviceTracks,
            evidence,
        )

        var decision = AutoSyncPolicy.decide(inputs(null))

        val api = request.api
        // The library probe runs only when the first decision asks for approval and an api exists;
        // a null result keeps that first decision.
        if (AutoSyncPolicy.isAskingApproval(decision) && api != null) {
            val evidence = EvidenceSearch.cache.evaluate(device, api, request.playlistName, request.playlistId)
            System.err.println("[RenleVo] NaviSyncRock same-library probe ${device.name}: $evidence")
            if (evidence != null) {
                decision = AutoSyncPolicy.decide(inputs(evidence))
            }
        }
        System.err.println("[RenleVo] #F620 auto-sync ${device.name}: $decision")
        when (decision) {
            is AutoSyncPolicy.AutoSyncDecision.Skipped -> {
                // Only skips that need setup and carry a message are reported; any other skip
                // returns and leaves the state unchanged.
                val reason = decision.reason.takeIf { it.needsSetup } ?: return
                val message = reason.message ?: return
                mutableState.value = SyncState.Done(
                    AutoSyncReport(
                        device.name,
                        device.path,
                        finishedAt = System.currentTimeMillis(),
                        skipReason = message,
                    ),
                )
            }
            is AutoSyncPolicy.AutoSyncDecision.AskApproval -> {
                mutableState.value = SyncState.Ask(device, decision.request)
            }
            is AutoSyncPolicy.AutoSyncDecision.Run -> {
                runSelection(device, request, decision.selection)
            }
        }
    }

    suspend fun respondToAsk(device: RockboxDevice, allowed: Boolean, request: SyncRequest) {
        withContext(Dispatchers.IO) {
            // The answer is saved only when a config already loads; failures are ignored and the
            // answer still applies to this call.
            runCatching {
                val file = SyncConfigStore.configFile(device)
                SyncConfigStore.load(file)?.let { config ->
                    SyncConfigStore.save(config.copy(foreignAllowed = allowed), file)
                }
            }
        }
        if (!allowed) {
            mutableState.value = SyncState.Done(
                AutoSyncReport(
                    device.name,
                    device.path,
                    finishedAt = System.currentTimeMillis(),
                    skipReason = AutoSyncPolicy.SkipReason.FOREIGN_DECLINED.message,
                ),
            )
            return
        }
        // Reloads the config, so a saved approval is used in the new decision.
        runSync(device, request)
    }

    private suspend fun runSelection(
        device: RockboxDevice,
        request: SyncRequest,
        selection: RockboxSyncSelection,
    ) {
        // Without an api nothing changes: no running flag, no Running state.
        val api = request.api ?: return
        running = true
        val scopeLabel = SelectionSummary.summarize(selection)
        mutableState.value = SyncState.Running(device.path, device.name, scopeLabel)
        var imported = 0
        var exported = 0
        try {
            if (request.canSync) {
                withContext(Dispatchers.IO) {
                    val importer = RockboxImporter(request.configFile)
                    // Import and export failures are ignored; the counts are read from their state
                    // afterwards and are 0 when that state is null.
                    runCatching { importer.importFrom(device, api) }
                    imported = importer.state.value?.importedCount ?: 0
                    val exporter = RockboxExporter()
                    runCatching { exporter.exportTo(device, api) }
                    exported = exporter.state.value?.exportedCount ?: 0
                }
            }
            // The plan is built after import and export so it sees their changes.
            val plan = SyncPlanner.plan(selection, api, device, request.settings, request.onProgress)
            // Completed by the send queue once the enqueued job has finished.
            val sendResult = CompletableDeferred<RockboxSendResult>()
            val outcome = SyncPlanner.apply(
                plan,
                device,
                request.settings,
                selection,
                request.playlistName,
                request.playlistId,
                request.description,
                { tracks, extras ->
                    rockbox.enqueue(
                        RockboxSendJob(
                            tracks,
                            note = "Started automatically",
                            formatLabel = FormatLabels.describe(request.settings),
                            extras = extras,
                            automatic = true,
                            onFinished = { result -> sendResult.complete(result) },
                        ),
                        api,
                        device,
                        request.settings,
                    )
                },
                { name: String, tracks: List<Track> ->
                    rockbox.writePlaylist(
                        name,
                        tracks.map { track -> SyncPlanner.targetPath(track, request.settings) to track },
                        device,
                    )
                },
                request.onProgress,
                { rockbox.pendingCount },
            )

            System.err.println(
                "[RenleVo] #F620 planned for ${device.name}: scope=$scopeLabel" +
                    " add=${plan.counts.add} reEncode=${plan.counts.reEncode} move=${plan.counts.move}" +
                    " remove=${plan.counts.remove} skip=${plan.counts.skip}" +
                    " complete=${plan.complete} enqueued=${outcome.enqueued} removed=${outcome.removed}",
            )
            // The send queue completes sendResult only for a job that was actually enqueued, so
            // awaiting it with nothing enqueued would suspend forever; with no job the counts fall
            // back to zero.
            val result = if (outcome.enqueued > 0) sendResult.await() else null
            val done = SyncState.Done(
                AutoSyncReport(
                    device.name,
                    device.path,
                    result?.sentCount ?: 0,
                    outcome.removed,
                    result?.convertedCount ?: 0,
                    result?.failedCount ?: 0,
                    imported,
                    exported,
                    result?.hadErrors ?: false,
                    System.currentTimeMillis(),
                    scopeLabel,
                    !plan.complete,
                ),
            )
            System.err.println("[RenleVo] #F620 ${done.report.title}: ${done.report.detail}")
            mutableState.value = done
            // Recorded after a finished or failed sync, but not after a skip, an ask or a
            // cancellation.
            lastSyncTimes[device.path] = System.currentTimeMillis()
        } catch (error: CancellationException) {
            // Rethrown so the Throwable handler below never turns a cancellation into an error
            // report or a new last-sync time.
            throw error
        } catch (error: Throwable) {
            System.err.println("[RenleVo] #F620 auto-sync stopped: $error")
            mutableState.value = SyncState.Done(
                AutoSyncReport(
                    device.name,
                    device.path,
                    imported = imported,
                    exported = exported,
                    hadErrors = true,
                    finishedAt = System.currentTimeMillis(),
                    scope = scopeLabel,
                ),
            )
            lastSyncTimes[device.path] = System.currentTimeMillis()
        } finally {
            // Runs on success, failure and cancellation, so progress is always cleared and later
            // decisions never see a stale running flag.
            request.onProgress(null)
            running = false
        }
    }
}
