/*
 * Running the task clears the pending entries of the given scrobble queue, and it does so on every
 * call.
 */
package app.renlevo.desktop

import app.renlevo.android.api.ScrobbleQueue
import kotlinx.coroutines.CoroutineScope

internal class SessionWarmupTask(
    private val queue: ScrobbleQueue,
) {
    suspend fun runWarmup(scope: CoroutineScope) {
        queue.clearPending()
    }
}
