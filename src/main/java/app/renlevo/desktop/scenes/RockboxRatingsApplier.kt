/*
 * Holds one Rockbox rating write plan together with its Subsonic API and callback, so that a
 * coroutine can later apply the plan through the rating sync controller by calling run.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.SubsonicApi
import app.renlevo.desktop.rockbox.RockboxRatingSync
import app.renlevo.desktop.rockbox.RockboxRatingSyncController
import kotlinx.coroutines.CoroutineScope

// Coroutine body that applies Rockbox ratings.
class RockboxRatingsApplier(
    private val rockbox: RockboxRatingSyncController,
    private val plan: RockboxRatingSync.WritePlan,
    private val api: SubsonicApi,
    private val callback: suspend (String, Int) -> Unit
) {
    suspend fun run(scope: CoroutineScope) {
        rockbox.applyRatings(plan, api, callback)
    }
}
