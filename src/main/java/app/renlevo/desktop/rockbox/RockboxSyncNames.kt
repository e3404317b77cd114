package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicApi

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
typealias RockboxRatingSync2 = RockboxRatingSyncController

/** The artwork finder of the device page under the name its callers give it. */
typealias RockboxArtworkSync = ThemeSource
