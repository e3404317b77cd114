/*
 * Builds the sync plan for the current selection. Each activity reported during the build goes to
 * both the activity state and onSelect. When the build ends, loading is cleared and activity and
 * onSelect are reset to null. On success the plan goes into preview and message is cleared; on
 * failure message gets an error text and preview is cleared. Cancellation propagates before any of
 * these state updates.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxSyncActivity
import app.renlevo.desktop.rockbox.RockboxSyncSelection
import app.renlevo.desktop.rockbox.RockboxSyncer
import app.renlevo.desktop.rockbox.SyncPreview
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Builds the sync plan for the preview and publishes the result or the error to state. */
internal class RockboxSyncPreviewLoader(
    private val device: RockboxDevice,
    private val api: SubsonicApi,
    private val settings: DesktopSettings,
    private val selection: MutableState<RockboxSyncSelection>,
    private val onSelect: (RockboxSyncActivity?) -> Unit,
    private val activity: MutableState<RockboxSyncActivity?>,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val preview: MutableState<SyncPreview?>,
) : SuspendFun {
    override suspend fun runSuspend(scope: CoroutineScope) {
        // runCatching also catches CancellationException, so it is rethrown below and a cancelled
        // build propagates instead of being reported as a failure message.
        val result = runCatching {
            // The trailing lambda hands each reported work item to applyPreviewSelection, which
            // mirrors it into state.
            RockboxSyncer.instance.buildSyncPlan(
                selection = selection.value,
                api = api,
                device = device,
                settings = settings.toSyncDestination(),
            ) { work -> applyPreviewSelection(onSelect, activity, work) }
        }
        // The rethrow happens before loading is cleared, so a cancelled build leaves loading true.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        loading.value = false
        result.onSuccess {
            System.err.println("[RenleVo] Rockbox preview: add=${it.summary.addCount} reEncode=${it.summary.reEncodeCount} " +
                "move=${it.summary.moveCount} remove=${it.summary.removeCount} skip=${it.summary.skipCount} " +
                "complete=${it.scopeComplete}")
            // Activity is reset on both success and failure.
            activity.value = null
            // Reports that no activity is selected, matching the null just assigned to activity.
            onSelect(null)
            message.value = null
            preview.value = it
        }.onFailure { e ->
            System.err.println("[RenleVo] Rockbox sync preview FAILED: $e")
            e.printStackTrace()
            activity.value = null
            onSelect(null)
            // Falls back to toString() when the exception has no message, so the text is never
            // "null".
            message.value = "Sync could not start: ${e.message ?: e.toString()}"
            preview.value = null
        }
    }

    /**
     * Keeps the activity state and the onSelect callback in step for each work item. The callers
     * pass this class's own fields as arguments.
     */
    private fun applyPreviewSelection(
        onSelect: (RockboxSyncActivity?) -> Unit,
        activity: MutableState<RockboxSyncActivity?>,
        work: RockboxSyncActivity,
    ) {
        // The state is written before the callback runs, so the callback sees the new activity.
        activity.value = work
        onSelect(work)
    }
}
