/*
 * Runs the stored block directly inside a suspend call, without switching threads.
 */
package app.renlevo.desktop.scenes

import kotlinx.coroutines.CoroutineScope

class SuspendInvoker(private val block: () -> Unit) {

    suspend fun runSuspend(scope: CoroutineScope) {
        block()
    }
}
