/*
 * Syncs scrobbles by handing the connected player and the server API to the scrobble sync, which
 * does all the work.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxScrobbleSync
import kotlinx.coroutines.CoroutineScope

internal class InstallThemeJob(
    private val scrobbleSync: RockboxScrobbleSync,
    private val device: RockboxDevice,
    private val api: SubsonicApi,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        scrobbleSync.syncScrobbles(device, api)
    }
}
