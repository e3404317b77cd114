package app.renlevo.android.api

import app.renlevo.android.model.QueueWindowPlanner
import app.renlevo.android.model.QueueWindowPlanner.QueuePlan
import app.renlevo.android.model.SavedPlayQueue
import app.renlevo.android.model.Track
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Restores a saved play queue: builds its window with [QueueWindowPlanner], fetches the
 * window's tracks through [TrackFinder] and turns them into a [QueuePlan].
 */
object PlayQueueResolver {

    /**
     * Returns `null` when the window built from [queue] has no ids.
     *
     * With [firstValidOnly] the tracks are looked up with [TrackFinder.findFirstValid] using
     * [primary] and [fallback]; otherwise they are fetched with [TrackFinder.findAll] using
     * [fallback]. The coroutine is checked for cancellation before the plan is built.
     */
    suspend fun resolveQueue(
        queue: SavedPlayQueue,
        firstValidOnly: Boolean,
        primary: suspend (String) -> app.renlevo.android.model.Track?,
        fallback: suspend (String) -> app.renlevo.android.model.Track?,
    ): QueuePlan? {
        val window = QueueWindowPlanner.buildWindow(queue)
        // An empty window returns before any track lookup is made.
        if (window.ids.isEmpty()) return null
        return if (firstValidOnly) {
            val tracks = TrackFinder.findFirstValid(window.ids, primary, fallback)
            // Throws CancellationException if the job was cancelled during the lookup, so a
            // cancelled restore never builds a plan.
            currentCoroutineContext().ensureActive()
            QueueWindowPlanner.planRestore(queue, window, tracks)
        } else {
            // Only fallback is used here; primary is ignored when firstValidOnly is false.
            val prefetched = TrackFinder.findAll(window.ids, fallback)
            currentCoroutineContext().ensureActive()
            QueueWindowPlanner.planRestore(queue, window, prefetched)
        }
    }

}
