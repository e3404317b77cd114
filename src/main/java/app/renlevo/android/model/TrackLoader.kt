package app.renlevo.android.model

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

internal object TrackLoader {
    private const val MAX_POLLS = 30

    interface LoadHost {
        fun getQueue(): LoadQueue
        fun isCached(list: List<Track>, index: Int?): Boolean
        fun enqueue(list: List<Track>, index: Int?, callback: (() -> Unit)?)
        fun storeResult(sessionId: Long, list: List<Track>, plan: LoadPlan)
    }

    fun loadWithCache(
        host: LoadHost,
        list: List<Track>,
        index: Int?,
        fresh: Boolean,
        planProvider: () -> LoadPlan
    ) {
        // A fresh request or cached entry skips planProvider entirely and enqueues without a
        // callback.
        val plan = if (fresh || host.isCached(list, index)) null else planProvider()
        if (plan == null) {
            host.enqueue(list, index, null)
            return
        }
        // The version is read before enqueueing, so the callback can tell whether the queue moved
        // on while this load was pending.
        val sessionId = host.getQueue().version()
        val refresh = {
            val current = host.getQueue().version()
            if (current != sessionId && host.getQueue().isStale()) {
                // The result is stored under the new version only when the queue changed and
                // reports itself stale; otherwise the callback does nothing.
                host.storeResult(current, list, plan)
            }
        }
        host.enqueue(list, index, refresh)
    }

    // Builds a LoadPlan whose ordered list is sorted when the order needs it and
    // then passed through the optional transform. The plan is deliverable only
    // when there is no transform and the order is the default or needs no sorting.
    fun buildLoadPlan(
        order: LoadOrder,
        source: () -> List<Track>,
        transform: ((List<Track>) -> List<Track>)?,
        refresh: suspend () -> Boolean,
        isReady: () -> Boolean
    ): LoadPlan {
        val sorted = AllSongsPaging.isNotDateAdded(order)
        return LoadPlan(
            refresh = refresh,
            ordered = { applyOrder(sorted, order, source, transform) },
            deliverable = transform == null && (order == LoadOrder.DEFAULT || !sorted),
            isReady = isReady,
            sourceCount = { sizeOf(source) }
        )
    }

    private fun applyOrder(
        sorted: Boolean,
        order: LoadOrder,
        source: () -> List<Track>,
        transform: ((List<Track>) -> List<Track>)?
    ): List<Track> {
        // source is invoked on every call, and sizeOf calls it again, so each ordered or count
        // read sees the current list.
        val ordered = if (sorted) order.sortTracks(source()) else source()
        return transform?.invoke(ordered) ?: ordered
    }

    private fun sizeOf(source: () -> List<Track>): Int = source().size

    // Optionally waits for an update, then calls refresh up to MAX_POLLS times
    // until it succeeds or the ready count grows past its starting value.
    // Returns false when it gives up.
    suspend fun pollUntilReady(
        shouldWait: () -> Boolean,
        awaitUpdate: suspend () -> Unit,
        readyCount: () -> Int,
        hasMore: () -> Boolean,
        canContinue: () -> Boolean,
        refresh: suspend () -> Boolean
    ): Boolean {
        // Captured before any wait, so tracks that become ready during awaitUpdate count as
        // progress.
        val startCount = readyCount()
        if (shouldWait()) awaitUpdate()
        if (readyCount() > startCount) return true
        var polls = 0
        // Cancellation ends the loop with false instead of throwing.
        while (polls < MAX_POLLS && coroutineContext.isActive) {
            if (refresh()) return true
            if (readyCount() > startCount) return true
            // No more pages or a refused continuation stops polling before MAX_POLLS is reached.
            if (!hasMore() || !canContinue()) break
            polls += 1
        }
        return false
    }

}
