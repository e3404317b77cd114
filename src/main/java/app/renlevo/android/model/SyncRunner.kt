/*
 * Decides when a sync refresh is needed and runs a repeating suspend block in one coroutine,
 * replacing any earlier run, with running exposed as a StateFlow.
 */
package app.renlevo.android.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object SyncRunner {
    /**
     * Because && binds tighter than ||, this reads as force || (order is neither DEFAULT nor
     * DATE_ADDED).
     */
    fun needsRefresh(order: LoadOrder, force: Boolean): Boolean =
        force || order != LoadOrder.DEFAULT && AllSongsPaging.isNotDateAdded(order)

    suspend fun repeatWhile(
        shouldContinue: () -> Boolean,
        block: suspend () -> Boolean,
    ) {
        while (true) {
            // Throws on cancellation before the predicate runs, so a cancelled sync stops between
            // blocks.
            currentCoroutineContext().ensureActive()
            if (!shouldContinue()) break
            if (!block()) break
        }
    }

    class SyncJobHolder(
        private val scope: CoroutineScope,
    ) {
        private var job: Job? = null
        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running.asStateFlow()

        fun launch(
            shouldContinue: () -> Boolean,
            block: suspend () -> Boolean,
        ) {
            cancel()
            if (!shouldContinue()) return
            // LAZY start assigns job before the body can run, so the identity check in finally
            // sees this job. running is set true before start, so a body that finishes quickly
            // cannot have its reset overwritten.
            job = scope.launch(start = CoroutineStart.LAZY) {
                val currentJob = coroutineContext[Job]
                try {
                    repeatWhile(shouldContinue, block)
                } finally {
                    // Only reset state if no newer job replaced this one.
                    if (job === currentJob) {
                        job = null
                        _running.value = false
                    }
                }
            }
            _running.value = true
            job?.start()
        }

        suspend fun join() {
            job?.join()
        }

        /**
         * The cancelled job's finally then finds that job is no longer its own, so it leaves the
         * state alone.
         */
        fun cancel() {
            job?.cancel()
            job = null
            _running.value = false
        }
    }
}
