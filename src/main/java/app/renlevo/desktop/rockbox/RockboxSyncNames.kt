package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicApi
import java.io.File

/** The send queue under the name its callers give it: jobs go to the player through [RockboxSender]'s lanes. */
typealias RockboxQueue = RockboxSender
typealias RockboxSendQueue = RockboxSender

/** The server a sync reads its library from. */
typealias RockboxConnection = SubsonicApi

/** The preview of a sync, under the name the sync panel gives it. */
typealias SyncPreview = RockboxSyncPreview

/** The player's sync record, or null before its first sync. */
fun RockboxDevice.readSyncConfig(): RockboxSyncConfig? = SyncConfigStore.load(SyncConfigStore.configFile(this))

/** Keeps [selection] in the player's sync record; the record's server and last-sync details stay. */
fun RockboxDevice.saveSelection(selection: RockboxSyncSelection) {
    val fresh = RockboxSyncConfig.fromSelection(selection)
    val kept = readSyncConfig()?.copy(
        entireLibrary = fresh.entireLibrary, artistIDs = fresh.artistIDs, albumIDs = fresh.albumIDs,
        playlistIDs = fresh.playlistIDs, removeOutOfScope = fresh.removeOutOfScope,
    )
    SyncConfigStore.save(kept ?: fresh, SyncConfigStore.configFile(this))
}

/** What the sync engine has to say: why an auto-sync was skipped, or null. */
val SyncState.message: String? get() = (this as? SyncState.Done)?.report?.skipMessage

/** No sync runs or asks now. */
val SyncState.isIdle: Boolean get() = this is SyncState.Idle || this is SyncState.Done

/** The rating sync under the name its callers give it. */
typealias DesktopRatingSync = RockboxRatingSyncController

/** Deletes a file, or a folder with all it holds, from the player. */
object RockboxDownloadQueue {
    fun deleteFromDevice(device: RockboxDevice, file: File, isFolder: Boolean): Boolean =
        if (isFolder) file.deleteRecursively() else file.delete()
}

/** Writes a reviewed [plan]'s ratings to the server; [onProgress] hears the writes done, of all, and the song's id. */
suspend fun RockboxRatingSyncController.writePlan(plan: RockboxRatingSync.WritePlan, api: SubsonicApi?, onProgress: (Int, Int, String) -> Unit) {
    api ?: return
    var done = 0
    applyRatings(plan, api) { id, stars -> api.setRating(id, stars); onProgress(++done, plan.writes.size, id) }
}
