package app.renlevo.desktop.scenes

import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.rockbox.IpodPlaylistImporter
import app.renlevo.desktop.rockbox.RockboxDevice
import kotlinx.coroutines.CoroutineScope

/** Imports the device's playlists through [importer]. */
internal class SyncRockboxCoroutine(
    private val importer: IpodPlaylistImporter,
    private val device: RockboxDevice?,
    private val api: SubsonicApi,
) : SuspendFun {
    override suspend fun runSuspend(scope: CoroutineScope) {
        // device may be null; it is passed on unchanged, and importer decides what happens then.
        importer.importPlaylists(device, api)
    }
}
