package app.renlevo.desktop.scenes

import kotlinx.coroutines.CoroutineScope

/**
 * Calls action directly, in the calling coroutine, once per invoke.
 */
private class SuspendInvoker(private val action: () -> Unit) {
    suspend fun invoke(scope: CoroutineScope) {
        action()
    }
}
