/*
 * Wraps a playlist import as a SuspendFun, so one call to runSuspend passes the held device and
 * Subsonic API to the importer.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.rockbox.IpodPlaylistImporter
import app.renlevo.desktop.rockbox.RockboxDevice
import kotlinx.coroutines.CoroutineScope

/** Imports the device's playlists through [importer]. */
internal class RockboxPlaylistsImport(
    private val importer: IpodPlaylistImporter,
    private val device: RockboxDevice?,
    private val api: SubsonicApi,
) : SuspendFun {
    /**
     * The scope argument is not passed on, so the import runs in the calling coroutine.
     */
    override suspend fun runSuspend(scope: CoroutineScope) {
        // A null device imports nothing.
        importer.importPlaylists(device ?: return, api)
    }
}
