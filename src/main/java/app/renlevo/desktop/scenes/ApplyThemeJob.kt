/*
 * Syncs ratings by handing the connected player and the server API to the rating sync controller,
 * which does all the work.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxRatingSyncController
import kotlinx.coroutines.CoroutineScope

internal class ApplyThemeJob(
    private val ratingSync: RockboxRatingSyncController,
    private val device: RockboxDevice,
    private val api: SubsonicApi,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        ratingSync.syncRatings(device, api)
    }
}
