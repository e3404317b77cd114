/*
 * Fetches a mix's tracks through its Fetch action, hands them to the player's mix controller while
 * holding the player's lock, then dispatches session state if they were stored.
 */
package app.renlevo.desktop.player

import app.renlevo.android.model.MixController

import java.util.concurrent.CancellationException

internal class MixFetchLoader(
    private val action: MixController.Action.Fetch,
    private val controller: PlayerController,
) {
    suspend fun runSuspend() {
        val tracks =
            try {
                action.fetch(action.playlistId)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine stops; any other failure stores an
                // empty list instead.
                throw cancelled
            } catch (
                @Suppress("TooGenericExceptionCaught") failed: Exception,
            ) {
                emptyList()
            }
        val stored =
            synchronized(controller) {
                controller.mixController.storeFetched(action, tracks)
            }
        // Dispatched only when storeFetched returns true, and after the lock is released.
        if (stored) controller.dispatchSessionState()
    }
}
