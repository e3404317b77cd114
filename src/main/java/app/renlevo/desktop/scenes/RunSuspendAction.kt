/*
 * Calls the stored plain action from a suspend extension on a CoroutineScope.
 */
package app.renlevo.desktop.scenes

import kotlinx.coroutines.CoroutineScope

private class RunSuspendAction(private val action: () -> Unit) {
    suspend fun CoroutineScope.runSuspend() = action()
}
