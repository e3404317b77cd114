/*
 * Runs the view model's reload as a suspend step that takes a coroutine scope, and discards any
 * error it throws.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

private class ReloadContinuation(
    private val app: AppViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            app.reload()
        } catch (_: Throwable) {
            // Failures are ignored.
        }
    }
}
