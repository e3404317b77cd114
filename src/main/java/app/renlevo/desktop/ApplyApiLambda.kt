/*
 * Holds an AppController and a SubsonicApi; runSuspend, when run in a coroutine, passes that api
 * to the controller's applyApi.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import kotlinx.coroutines.CoroutineScope

internal class ApplyApiLambda(private val owner: AppController, private val api: SubsonicApi) {
    suspend fun runSuspend(scope: CoroutineScope) {
        owner.applyApi(api)
    }
}
