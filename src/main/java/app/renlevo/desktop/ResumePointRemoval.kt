/*
 * Suspending function value that removes the resume point stored under the first element of the
 * captured pair from the controller's resume store.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal class ResumePointRemoval(
    private val controller: AppController,
    private val pair: Pair<String, String>,
) : suspend (CoroutineScope) -> Unit {
    private suspend fun resolveServer(scope: CoroutineScope) {
        // Failures are swallowed; the result is not used.
        runCatching {
            controller.resumeStore.removePoint(pair.first)
        }
    }
    override suspend fun invoke(p1: CoroutineScope) {
        resolveServer(p1)
    }
}
