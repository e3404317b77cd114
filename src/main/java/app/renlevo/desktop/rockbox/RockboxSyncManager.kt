/*
 * Decides for each connected Rockbox player whether an automatic sync runs, waits for the user's
 * approval, or is skipped, and publishes the outcome through the `state` flow. `startSync`
 * launches at most one `runSync` at a time. `runSync` loads the player's config, asks
 * `AutoSyncPolicy` for a decision, and may ask again with same-library evidence before acting on
 * it. `respondToAsk` stores the user's answer and then runs the decision again. `runSelection`
 * does the sync itself: it imports plays and playlists, builds and runs a plan, and waits for the
 * send queue to finish. `mutableState`, `syncJob`, `lastSyncTimes` and `running` are shared across
 * these calls.
 */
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
    private val rockbox: RockboxSender,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * Inputs for one automatic sync. A null `api` means no same-library probe is made and
     * `runSelection` returns without doing anything. `onProgress` receives null when a sync ends.
     */
    class SyncRequest(
        val api: SubsonicApi?,
        val enabled: Boolean,
        val canSync: Boolean,
        val settings: RockboxSendSettings,
        val serverUrl: String?,
        val serverUsername: String?,
        val skipPolicyLabel: String?,
        val configFile: File,
        val onProgress: (RockboxSyncActivity?) -> Unit,
        val serverAliases: List<String>,
    )

    /**
     * Guards the check-then-launch in `startSync`, so two calls made at once cannot both start a
     * job.
     */
    private val lock = Any()

    /**
     * Written only by this class. It moves from Idle to Ask, Running or Done, and back to Idle
     * through the clear and reset methods.
     */
    private val mutableState = MutableStateFlow<SyncState>(SyncState.Idle)
    val state: StateFlow<SyncState> = mutableState

    /**
     * Tracks only syncs started through `startSync`. Direct calls to `runSync` or `respondToAsk`
     * are not recorded here.
     */
    private var syncJob: Job? = null
    /**
     * Epoch milliseconds of the last finished sync, keyed by mount path. It is written after
     * success or failure but not after a skip or an ask. The policy receives it as seconds
     * elapsed.
     */
    private val lastSyncTimes = ConcurrentHashMap<String, Long>()

    /**
     * True while `runSelection` works. It is marked volatile because decisions made on other
     * threads read it as part of the "busy" input.
     */
    @Volatile
    private var running = false

    /**
     * Only an Ask state is cleared. Every other state is kept.
     */
    fun clearError() {
        if (mutableState.value is SyncState.Ask) mutableState.value = SyncState.Idle
    }

    fun reset() {
        mutableState.value = SyncState.Idle
    }

    /**
     * Only a Done state is reset to Idle.
     */
    fun clearDone() {
        if (mutableState.value is SyncState.Done) mutableState.value = SyncState.Idle
    }

    /**
     * A request that arrives while a job is still active is dropped, not queued.
     */
    fun startSync(device: RockboxDevice, request: SyncRequest) {
        synchronized(lock) {
            if (syncJob?.isActive == true) return
            syncJob = scope.launch {
                runSync(device, request)
            }
        }
    }

    /**
     * The config file is read on the IO dispatcher. A null result is passed on to the policy as it
     * is.
     */
    suspend fun runSync(device: RockboxDevice, request: SyncRequest) {
        val config = withContext(Dispatchers.IO) {
            SyncConfigStore.load(SyncConfigStore.configFile(device))
        }

        // The second input is always true. Elapsed time is whole seconds: a sync finished 90 500
        // ms ago gives 90.
        fun inputs(evidence: EvidenceSearch.Evidence?) = AutoSyncPolicy.Inputs(
            request.enabled,
            true,
            request.api != null,
            running || rockbox.isActive,
            lastSyncTimes[device.mountPath]?.let { (System.currentTimeMillis() - it) / 1000 },
            config,
            request.serverUrl,
            request.serverUsername,
            request.serverAliases,
            evidence,
        )

        // The first decision is made without library evidence.
        var decision = AutoSyncPolicy.decide(inputs(null))

        val api = request.api
        // Evidence is looked up only when the first decision asks for approval and an API is
        // available. If the lookup returns null, the first decision stands.
        if (with(AutoSyncPolicy) { decision.isAskingApproval } && api != null) {
            val evidence = EvidenceSearch.cache.evaluate(device, api, request.serverUrl, request.serverUsername)
            System.err.println("[RenleVo] NaviSyncRock same-library probe ${device.name}: $evidence")
            if (evidence != null) {
                decision = AutoSyncPolicy.decide(inputs(evidence))
            }
        }
        System.err.println("[RenleVo] #F620 auto-sync ${device.name}: $decision")
        when (decision) {
            is AutoSyncPolicy.AutoSyncDecision.Skipped -> {
                // A skip is shown only when its reason needs setup and carries a message. Any
                // other skip returns and leaves the state as it was.
                val reason = decision.reason.takeIf { it.needsSetup } ?: return
                val message = reason.message ?: return
                mutableState.value = SyncState.Done(
                    RockboxAutoSyncReport(
                        device.name,
                        device.mountPath,
                        finishedAtEpochMs = System.currentTimeMillis(),
                        skipMessage = message,
                    ),
                )
            }
            is AutoSyncPolicy.AutoSyncDecision.AskApproval -> {
                // The sync pauses here until `respondToAsk` is called for this device.
                mutableState.value = SyncState.Ask(device, decision.host)
            }
            is AutoSyncPolicy.AutoSyncDecision.Run -> {
                runSelection(device, request, decision.selection)
            }
        }
    }

    /**
     * The answer is saved only if the config loads. Any error is swallowed by `runCatching`, so
     * the answer still applies to this call.
     */
    suspend fun respondToAsk(device: RockboxDevice, allowed: Boolean, request: SyncRequest) {
        withContext(Dispatchers.IO) {
            runCatching {
                val file = SyncConfigStore.configFile(device)
                SyncConfigStore.load(file)?.let { config ->
                    SyncConfigStore.save(config.copy(autoSyncApproved = allowed), file)
                }
            }
        }
        // A refusal ends as Done with the foreign-declined message, and nothing is synced.
        if (!allowed) {
            mutableState.value = SyncState.Done(
                RockboxAutoSyncReport(
                    device.name,
                    device.mountPath,
                    finishedAtEpochMs = System.currentTimeMillis(),
                    skipMessage = AutoSyncPolicy.SkipReason.FOREIGN_DECLINED.message,
                ),
            )
            return
        }
        // The decision is made again from the reloaded config. If the save failed, the policy sees
        // the old approval value and may ask again.
        runSync(device, request)
    }

    /** A sync the user confirmed from its [preview]: applied now, its tracks sent through the queue. */
    suspend fun sync(
        device: RockboxDevice,
        api: SubsonicApi,
        preview: RockboxSyncPreview,
        selection: RockboxSyncSelection,
        serverUrl: String?,
        serverUsername: String?,
        settings: RockboxSendSettings,
        onProgress: (RockboxSyncActivity?) -> Unit,
    ): RockboxSyncOutcome = if (preview.summary.addCount > 0 &&
        runCatching { device.mountDir.usableSpace }.getOrDefault(Long.MAX_VALUE) < 20_000_000L
    ) {
        // Nothing is copied onto a player with less than 20 MB free (an unreadable free space does not block).
        throw java.io.IOException("The player has no free space. Free up space on it, or select fewer items, then sync again.")
    } else RockboxSyncer.executePlan(
        preview, device, settings, selection, serverUrl.orEmpty(), serverUsername.orEmpty(), "",
        { tracks, superseded ->
            rockbox.enqueue(
                RockboxSendJob(
                    tracks,
                    sourceLabel = summarize(selection),
                    manifestFormat = RockboxTranscodeResolver.formatName(settings),
                    supersededPaths = superseded,
                ),
                api, device, settings,
            )
        },
        { name, tracks -> rockbox.writePlaylist(name, tracks.map { RockboxSyncer.buildTrackPath(it, settings) to it }, device) },
        onProgress,
        { rockbox.getGeneration },
    )

    /**
     * Runs the chosen selection for one device and always ends in a Done state, unless the
     * coroutine is cancelled.
     */
    private suspend fun runSelection(
        device: RockboxDevice,
        request: SyncRequest,
        selection: RockboxSyncSelection,
    ) {
        // Returns before `running` is set, so a missing API leaves no busy flag behind.
        val api = request.api ?: return
        // While this is true, new decisions treat the player as busy.
        running = true
        val scopeLabel = summarize(selection)
        mutableState.value = SyncState.Running(device.mountPath, device.name, scopeLabel)
        var imported = 0
        var exported = 0
        try {
            // Plays and playlists are imported first, and each step's failure is ignored. The
            // counts come from each importer's state and default to 0 when that state is null.
            if (request.canSync) {
                withContext(Dispatchers.IO) {
                    val importer = RockboxScrobbleSync(request.configFile)
                    runCatching { importer.syncScrobbles(device, api) }
                    imported = importer.state.value?.submitted ?: 0
                    val exporter = IpodPlaylistImporter()
                    runCatching { exporter.importPlaylists(device, api) }
                    exported = exporter.state.value?.imported ?: 0
                }
            }
            // The plan is built before anything is sent. Its summary is logged below and sets
            // whether the report marks the scope as incomplete.
            val plan = RockboxSyncer.buildSyncPlan(selection, api, device, request.settings, request.onProgress)
            // Completed by the send queue once the enqueued job has finished.
            val sendResult = CompletableDeferred<RockboxSendProgress>()
            // The enqueue callback ties the send job to `sendResult`, so the job's `onFinished`
            // lets the await below return.
            val outcome = RockboxSyncer.executePlan(
                plan,
                device,
                request.settings,
                selection,
                request.serverUrl.orEmpty(),
                request.serverUsername.orEmpty(),
                request.skipPolicyLabel.orEmpty(),
                { tracks, extras ->
                    rockbox.enqueue(
                        RockboxSendJob(
                            tracks,
                            sourceLabel = "Started automatically",
                            manifestFormat = RockboxTranscodeResolver.formatName(request.settings),
                            supersededPaths = extras,
                            auto = true,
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
                        tracks.map { track -> RockboxSyncer.buildTrackPath(track, request.settings) to track },
                        device,
                    )
                },
                request.onProgress,
                { rockbox.getGeneration },
            )

            System.err.println(
                "[RenleVo] #F620 planned for ${device.name}: scope=$scopeLabel" +
                    " add=${plan.summary.addCount} reEncode=${plan.summary.reEncodeCount} move=${plan.summary.moveCount}" +
                    " remove=${plan.summary.removeCount} skip=${plan.summary.skipCount}" +
                    " complete=${plan.scopeComplete} enqueued=${outcome.enqueuedTracks} removed=${outcome.removed}",
            )
            // The result is awaited only if tracks were enqueued. With nothing enqueued, no job
            // would complete the deferred and the await would never return. For example, 0
            // enqueued tracks gives a null result and a report with 0 sent, 0 skipped and 0
            // failed.
            val result = if (outcome.enqueuedTracks > 0) sendResult.await() else null
            // The last argument is true when the plan did not cover the whole scope.
            val done = SyncState.Done(
                RockboxAutoSyncReport(
                    device.name,
                    device.mountPath,
                    result?.sent ?: 0,
                    outcome.removed,
                    result?.skipped ?: 0,
                    result?.failed ?: 0,
                    imported,
                    exported,
                    result?.cancelled ?: false,
                    System.currentTimeMillis(),
                    scopeLabel,
                    !plan.scopeComplete,
                ),
            )
            System.err.println("[RenleVo] #F620 ${done.report.statusText()}: ${done.report.detailsText()}")
            mutableState.value = done
            // The time is recorded after the report, so the next decision can use it for its
            // elapsed-time input.
            lastSyncTimes[device.mountPath] = System.currentTimeMillis()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            System.err.println("[RenleVo] #F620 auto-sync stopped: $error")
            // A failure report keeps the import counts gathered so far. It uses the error's
            // message as its skip text, or the error itself when there is no message.
            mutableState.value = SyncState.Done(
                RockboxAutoSyncReport(
                    device.name,
                    device.mountPath,
                    playsSent = imported,
                    playlistsImported = exported,
                    cancelled = false,
                    finishedAtEpochMs = System.currentTimeMillis(),
                    skipMessage = error.message ?: error.toString(),
                    scopeLabel = scopeLabel,
                ),
            )
            lastSyncTimes[device.mountPath] = System.currentTimeMillis()
        } finally {
            // Runs on every exit: it clears the progress display and releases the busy flag.
            request.onProgress(null)
            running = false
        }
    }
}
