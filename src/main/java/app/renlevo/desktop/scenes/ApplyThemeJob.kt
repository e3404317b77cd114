package app.renlevo.desktop.scenes

import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.rockbox.RockboxDevice
import app.renlevo.desktop.rockbox.RockboxRatingSync2
import kotlinx.coroutines.CoroutineScope

internal class ApplyThemeJob(
    private val ratingSync: RockboxRatingSync2,
    private val device: RockboxDevice,
    private val api: SubsonicApi,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Failures in the rating sync propagate, and this wrapper adds no catch or retry.
        ratingSync.syncRatings(device, api)
    }
}
