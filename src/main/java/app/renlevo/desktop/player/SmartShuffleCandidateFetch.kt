/*
 * Fetches smart-shuffle candidates for a request's seed and passes them to the controller's
 * smart-shuffle logic for confirmation. The fetch runs outside the lock. The queue, index, shuffle
 * flag and pinned-track limits are then read together under the controller lock.
 */
package app.renlevo.desktop.player

import app.renlevo.android.model.SmartShuffleController

import java.util.concurrent.CancellationException

internal class SmartShuffleCandidateFetch(
    private val request: SmartShuffleController.Outcome.Request,
    private val controller: PlayerController,
) {
    suspend fun runSuspend() {
        val candidates =
            try {
                request.fetch(request.seed)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (
                @Suppress("TooGenericExceptionCaught") failed: Exception,
            ) {
                null
            }
        synchronized(controller) {
            val playlist = controller.playlist
            val add =
                controller.smartShuffleController.confirmCandidate(
                    request = request,
                    fetched = candidates,
                    isOn = playlist.shuffleEnabled,
                    queue = playlist.tracks,
                    currentIndex = playlist.index,
                    limits = controller.pinnedTracks.snapshot(),
                )
            // A confirmed track replaces the queue as a one-item list, with preserveCurrent set to
            // false.
            if (add != null) controller.replaceQueue(listOf(add), preserveCurrent = false)
        }
    }
}
