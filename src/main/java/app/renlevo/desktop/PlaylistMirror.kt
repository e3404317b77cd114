package app.renlevo.desktop

import app.renlevo.android.model.PlaylistMirrorPlanner
import kotlinx.coroutines.sync.withLock

/*
 * A playlist mirrored offline (a playlist page's Mirror offline): written from the page's callbacks over the
 * mirror ledger (MirrorLedgerStore), the playlists' read (SubsonicApi.toPlaylistRecord) and the
 * plan (PlaylistMirrorPlanner.buildPlan): its songs download as they join and go as they leave.
 */

/** Mirrors [playlistId], or stops: stopping with [deleteDownloads] lets its songs go, else keeps them as the user's own. */
suspend fun AppController.setPlaylistMirrored(playlistId: String, mirrored: Boolean, deleteDownloads: Boolean = false) {
    mirrorLedger.setPlaylistMirrored(playlistId, mirrored)
    if (!mirrored) mirrorLedger.saveOwnership(mirrorLedger.getOwnership().let {
        if (deleteDownloads) PlaylistMirrorPlanner.removeMirrorId(it, playlistId) else PlaylistMirrorPlanner.markDeliberate(it, playlistId)
    })
    playlistMirror.refresh()
    syncMirroredPlaylists()
}

/** The downloaded songs that only [playlistId]'s mirror keeps (what Stop syncing would delete). */
fun AppController.playlistOnlyDownloads(playlistId: String): Int {
    val kept = downloads.records.value.map { it.trackId }.toSet()
    return mirrorLedger.getOwnership().count { (id, o) -> id in kept && !o.deliberate && o.mirroringPlaylistIds == setOf(playlistId) }
}

/** One mirror pass: reads each mirrored playlist, downloads the songs they claim and deletes those none claims. */
suspend fun AppController.syncMirroredPlaylists() = mirrorPass.withLock {
    val api = currentApi ?: return@withLock
    val byId = HashMap<String, app.renlevo.android.model.Track>()
    val mirrored = mirrorLedger.getMirroredPlaylistIds().map { id ->
        runCatching { api.fetchPlaylistDetails(id) }.map { read -> read.tracks.forEach { byId[it.id] = it }; api.toPlaylistRecord(id, read) }
            .getOrElse { PlaylistMirrorPlanner.MirroredPlaylist(id, readFailed = true) }
    }
    val plan = PlaylistMirrorPlanner.buildPlan(mirrored, mirrorLedger.getOwnership(), downloads.records.value.map { it.trackId }.toSet())
    mirrorLedger.saveOwnership(plan.ownership)
    plan.toDownload.mapNotNull(byId::get).takeIf { it.isNotEmpty() }?.let { downloads.downloadTracks(it) }
    plan.toDelete.forEach { downloads.deleteDownload(it) }
}
