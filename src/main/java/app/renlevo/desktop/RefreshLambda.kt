/*
 * Holds a controller and a force flag, and refreshes with that flag each time runSuspend runs.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class RefreshLambda(private val owner: AppController, private val force: Boolean) {
    suspend fun runSuspend(scope: CoroutineScope) {
        owner.refresh(force)
    }
}
