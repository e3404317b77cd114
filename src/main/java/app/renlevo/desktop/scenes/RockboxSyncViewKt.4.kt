/*
 * Private helpers behind the Rockbox sync screen that turn UI events into Compose state changes
 * and background work. Selection edits go through saveSelection, which updates the selection state
 * at once and then rewrites the device's config file on the IO dispatcher under a shared mutex. A
 * preview request sets a busy flag and runs buildPreview in a coroutine. Confirming a preview
 * calls startSync, which clears the preview, checks free space and runs runSync, reporting
 * progress and errors back through state. Track and playlist sends become jobs on a
 * RockboxSendQueue, and the remaining handlers set or clear a single state value.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.rockbox.EvidenceSearch
import app.renlevo.desktop.rockbox.IpodPlaylistImporter
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxFormatLabels
import app.renlevo.desktop.rockbox.RockboxSendJob
import app.renlevo.desktop.rockbox.RockboxSendProgress
import app.renlevo.desktop.rockbox.RockboxSendQueue
import app.renlevo.desktop.rockbox.RockboxSendSettings
import app.renlevo.desktop.rockbox.RockboxSyncActivity
import app.renlevo.desktop.rockbox.RockboxSyncConfig
import app.renlevo.desktop.rockbox.RockboxSyncSelection
import app.renlevo.desktop.rockbox.RockboxSyncbackProgress
import app.renlevo.desktop.rockbox.RockboxTranscodeResolver
import app.renlevo.desktop.rockbox.SyncConfigStore
import app.renlevo.desktop.rockbox.SyncPreview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One mutex for every saveSelection call, so one coroutine's load-then-save of the config file
 * never interleaves with another's and overwrites it with stale fields.
 */
private val selectionSaveLock = Mutex()

private fun startSync(
   api: SubsonicApi?,
   scope: CoroutineScope,
   previewState: MutableState<SyncPreview?>,
   device: RockboxDevice,
   errorState: MutableState<String?>,
   onActivity: (RockboxSyncActivity?) -> Unit,
   queue: RockboxSendQueue,
   serverUrl: String,
   username: String,
   password: String,
   settings: DesktopSettings,
   selectionState: MutableState<RockboxSyncSelection>,
   activityState: MutableState<RockboxSyncActivity?>,
   preview: SyncPreview
) {
   // The preview is cleared before the api check, so the dialog closes even when a null api means
   // no sync starts.
   previewState.value = null
   if (api == null) {
      return
   }
   // If reading usable space throws, free space counts as Long.MAX_VALUE, so the check below
   // passes and the sync goes ahead.
   val freeBytes = runCatching { device.root.usableSpace }.getOrDefault(Long.MAX_VALUE)
   // Refuse to start when something has to be copied but less than 20 MB are free on the player.
   if (preview.summary.toAdd > 0 && freeBytes < 20000000L) {
      // A preview with toAdd of 0 never reaches this branch, even with 0 bytes free.
      errorState.value = "The player has no free space. Free up space on it, or select fewer items, then sync again."
      return
   }
   scope.launch {
      runCatching {
         // The selection is read inside the coroutine, so runSync gets the value current when the
         // coroutine runs, not when the user confirmed.
         runSync(
            preview,
            device,
            api,
            queue,
            selectionState.value,
            serverUrl,
            username,
            password,
            sendSettings(settings)
         ) { activity ->
            activityState.value = activity
            // Each activity update is written to activityState and also forwarded to the caller's
            // onActivity.
            onActivity(activity)
         }
      }.onFailure { error ->
         System.err.println("[RenleVo] Rockbox sync failed: $error")
         // runCatching turns the failure into a value, so the code after it still runs and the
         // activity is cleared.
         error.printStackTrace()
         val message = error.message ?: ""
         // The check is case-insensitive, so "No space left on device" gives the player-full text;
         // an error with a null message is shown via toString().
         errorState.value = if (message.contains("No space", ignoreCase = true)) {
            "The player is full. Free up space on it, or select fewer items."
         } else {
            "Sync could not finish: " + (error.message ?: error.toString())
         }
      }
      // Runs after success and failure alike, telling both the state and the caller that no sync
      // is active.
      activityState.value = null
      onActivity(null)
   }
}

private fun saveSelection(
   scope: CoroutineScope,
   selectionState: MutableState<RockboxSyncSelection>,
   device: RockboxDevice,
   selection: RockboxSyncSelection
) {
   // The state is set synchronously so the screen shows the change at once; the file write follows
   // later on IO.
   selectionState.value = selection
   scope.launch(Dispatchers.IO) {
      selectionSaveLock.withLock {
      // Save the newest selection, so a save that runs late does not store an older one.
      val latest = selectionState.value
      // Keep the server and last-sync details of the stored config, take everything else from the selection.
      val config = SyncConfigStore.load(SyncConfigStore.configFile(device))
      // With no stored config, load returns null and every kept field becomes null in the saved
      // config.
      SyncConfigStore.save(
         RockboxSyncConfig.fromSelection(latest).copy(
            serverURL = config?.serverURL,
            serverUsername = config?.serverUsername,
            lastSyncAt = config?.lastSyncAt,
            lastSyncAdded = config?.lastSyncAdded,
            lastSyncRemoved = config?.lastSyncRemoved,
            lastSyncReEncoded = config?.lastSyncReEncoded,
            trackCount = config?.trackCount,
            format = config?.format,
            bitrate = config?.bitrate,
            artSize = config?.artSize
         ),
         SyncConfigStore.configFile(device)
      )
      }
   }
}

/**
 * Plain read of the evidence state, with no side effects.
 */
private fun getEvidence(state: MutableState<EvidenceSearch.Evidence?>): EvidenceSearch.Evidence? {
   return state.value
}

private fun setEvidence(state: MutableState<EvidenceSearch.Evidence?>, evidence: EvidenceSearch.Evidence?) {
   state.value = evidence
}

/**
 * Reads the current send progress from the state.
 */
private fun getSendProgress(state: State<RockboxSendProgress>): RockboxSendProgress {
   return state.value
}

private fun selectEntireLibrary(
   selectionState: MutableState<RockboxSyncSelection>,
   scope: CoroutineScope,
   device: RockboxDevice
): Unit {
   // copy keeps the rest of the current selection and flips only entireLibrary to true before
   // saving.
   saveSelection(scope, selectionState, device, selectionState.value.copy(entireLibrary = true))
   return Unit
}

private fun deselectEntireLibrary(
   selectionState: MutableState<RockboxSyncSelection>,
   scope: CoroutineScope,
   device: RockboxDevice
): Unit {
   // Same as selectEntireLibrary but sets entireLibrary to false; other fields stay as they are.
   saveSelection(scope, selectionState, device, selectionState.value.copy(entireLibrary = false))
   return Unit
}

private fun selectProfile(
   profile: SyncProfile,
   profileState: MutableState<SyncProfile?>,
   queryState: MutableState<String>
): Unit {
   // The query is reset on every profile change, so a filter typed for the previous profile does
   // not carry over.
   profileState.value = profile
   queryState.value = ""
   return Unit
}

private fun onQueryChange(queryState: MutableState<String>, query: String): Unit {
   queryState.value = query
   return Unit
}

private fun toggleItem(
   selectionState: MutableState<RockboxSyncSelection>,
   profileState: MutableState<SyncProfile?>,
   scope: CoroutineScope,
   device: RockboxDevice,
   id: String
): Unit {
   // toggleSelection gets the current profile along with the id, and its result is saved like any
   // other selection edit.
   saveSelection(scope, selectionState, device, toggleSelection(selectionState.value, profileState.value, id))
   return Unit
}

private fun setAutoSync(
   selectionState: MutableState<RockboxSyncSelection>,
   scope: CoroutineScope,
   device: RockboxDevice,
   enabled: Boolean
): Unit {
   // Only autoSync changes; the new selection is persisted through saveSelection.
   saveSelection(scope, selectionState, device, selectionState.value.copy(autoSync = enabled))
   return Unit
}

private fun requestPreview(
   scope: CoroutineScope,
   busyState: MutableState<Boolean>,
   api: SubsonicApi?,
   device: RockboxDevice,
   settings: DesktopSettings,
   selectionState: MutableState<RockboxSyncSelection>,
   onActivity: (RockboxSyncActivity?) -> Unit,
   previewState: MutableState<SyncPreview?>,
   errorState: MutableState<String?>,
   evidenceState: MutableState<EvidenceSearch.Evidence?>
): Unit {
   // The busy flag is set before the coroutine starts, so the screen shows it at once; busyState
   // is handed to buildPreview, the only code here that could reset it.
   busyState.value = true
   scope.launch {
      buildPreview(api, device, settings, selectionState, onActivity, previewState, busyState, errorState, evidenceState)
   }
   return Unit
}

/**
 * Reads the current syncback progress from the state.
 */
private fun getSyncbackProgress(state: State<RockboxSyncbackProgress>): RockboxSyncbackProgress {
   return state.value
}

private fun importPlaylists(
   scope: CoroutineScope,
   importer: IpodPlaylistImporter,
   device: RockboxDevice,
   api: SubsonicApi?
): Unit {
   scope.launch {
      // The api is passed on as given, even when it is null.
      runPlaylistImport(importer, device, api)
   }
   return Unit
}

private fun onSyncConfirmed(
   preview: SyncPreview,
   api: SubsonicApi?,
   scope: CoroutineScope,
   previewState: MutableState<SyncPreview?>,
   device: RockboxDevice,
   errorState: MutableState<String?>,
   onActivity: (RockboxSyncActivity?) -> Unit,
   queue: RockboxSendQueue,
   serverUrl: String,
   username: String,
   password: String,
   settings: DesktopSettings,
   selectionState: MutableState<RockboxSyncSelection>,
   activityState: MutableState<RockboxSyncActivity?>
): Unit {
   // Same call as onSyncConfirmed's twin onSyncAnyway, so both paths get the null-api and
   // free-space checks in startSync.
   startSync(api, scope, previewState, device, errorState, onActivity, queue, serverUrl, username, password, settings, selectionState, activityState, preview)
   return Unit
}

private fun onPreviewDismissed(previewState: MutableState<SyncPreview?>): Unit {
   // Clearing the preview state closes the preview without starting a sync.
   previewState.value = null
   return Unit
}

private fun onSyncAnyway(
   preview: SyncPreview,
   api: SubsonicApi?,
   scope: CoroutineScope,
   previewState: MutableState<SyncPreview?>,
   device: RockboxDevice,
   errorState: MutableState<String?>,
   onActivity: (RockboxSyncActivity?) -> Unit,
   queue: RockboxSendQueue,
   serverUrl: String,
   username: String,
   password: String,
   settings: DesktopSettings,
   selectionState: MutableState<RockboxSyncSelection>,
   activityState: MutableState<RockboxSyncActivity?>
): Unit {
   startSync(api, scope, previewState, device, errorState, onActivity, queue, serverUrl, username, password, settings, selectionState, activityState, preview)
   return Unit
}

private fun onPreviewClosed(previewState: MutableState<SyncPreview?>): Unit {
   previewState.value = null
   return Unit
}

private fun onErrorDismissed(errorState: MutableState<String?>): Unit {
   // onErrorDismissed and onErrorCleared both reset the error to null.
   errorState.value = null
   return Unit
}

private fun onErrorCleared(errorState: MutableState<String?>): Unit {
   errorState.value = null
   return Unit
}

private fun sendTracks(
   queue: RockboxSendQueue,
   sendSettings: RockboxSendSettings,
   api: SubsonicApi?,
   device: RockboxDevice,
   tracks: List<Track>,
   transcodes: Map<String, String>
): Unit {
   // The format label built from the send settings becomes the job's subtitle; the title is always
   // "Sync".
   val label = RockboxFormatLabels.describe(sendSettings)
   queue.enqueue(
      RockboxSendJob(tracks = tracks, title = "Sync", subtitle = label, transcodes = transcodes),
      api,
      device,
      sendSettings
   )
   return Unit
}

private fun sendPlaylist(
   queue: RockboxSendQueue,
   device: RockboxDevice,
   sendSettings: RockboxSendSettings,
   name: String,
   tracks: List<Track>
): Unit {
   // Each track is paired with the path RockboxTranscodeResolver gives it for these settings, so
   // playlist entries use the same naming as sent tracks; unlike sendTracks, no api is passed.
   queue.enqueuePlaylist(name, tracks.map { track -> RockboxTranscodeResolver.targetPath(track, sendSettings) to track }, device)
   return Unit
}
