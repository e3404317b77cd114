package app.renlevo.android.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Coalesces rapid navigation input into one classification per burst.
 *
 * A [NavigationResult.Land] or [NavigationResult.Nowhere] answer is
 * handled immediately; only a [NavigationResult.NeedsMore] answer starts
 * a pending job, which waits for [submit]'s `waitFor` hook and the settle
 * window before classifying the latest input once more.
 *
 * @param scope owns the pending job.
 * @param settleMs quiet time after the last input before classifying.
 */
class Debouncer(
    private val scope: CoroutineScope,
    private val settleMs: Long = 50,
) {
    private val busyState = MutableStateFlow(false)

    // True while a classification job runs, false otherwise.
    val busy: StateFlow<Boolean> = busyState.asStateFlow()

    private var pendingInput: String? = null

    // The current classification job, or null when none is running.
    private var job: Job? = null

    // Identifies the latest job, so a finishing older job does not clear
    // the state of a newer one.
    private var generation: Int = 0

    /**
     * Records the newest [input] and classifies it. A landing is passed to
     * [onLand] at once and [NavigationResult.Nowhere] is ignored; for
     * [NavigationResult.NeedsMore] a job is started (unless one already
     * runs) that waits for [waitFor], lets the settle window pass and then
     * classifies the latest input again.
     */
    fun submit(
        input: String,
        classify: (input: String, forceAnswer: Boolean) -> NavigationResult,
        waitFor: suspend () -> Boolean,
        onLand: (landId: String) -> Unit,
    ) {
        // The newest input always replaces any pending debounce.
        pendingInput = input
        when (val result = classify(input, false)) {
            is NavigationResult.Land -> {
                onLand(result.id)
                return
            }
            NavigationResult.Nowhere -> return
            NavigationResult.NeedsMore -> {
                // Keep the input pending so it can be re-probed.
            }
        }
        // A running job re-reads pendingInput, so a newer NeedsMore input only needs to be
        // recorded.
        if (job != null) return
        busyState.value = true
        val started = ++generation
        // Started lazily so job is assigned before the body runs. If the body finished without
        // suspending, its finally would null job first, then the assignment would leave a
        // completed job that blocks every later submit.
        job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                var awakenedOnce = false
                var readyToClassify = false
                var wakeReady = false
                while (true) {
                    // Reached after one waitFor. If it reported ready, the input is probed again
                    // without forcing; otherwise the final classify forces an answer.
                    if (awakenedOnce) {
                        if (wakeReady) {
                            awakenedOnce = false
                            wakeReady = false
                            continue
                        }
                        readyToClassify = true
                    } else {
                        // waitFor may return without suspending, so cancellation is checked on
                        // every pass before classify runs again.
                        ensureActive()
                        val current = pendingInput
                        // If the input is gone or no longer needs more, the loop skips waiting and
                        // classifies after the settle without forcing.
                        if (current != null &&
                            classify(
                                current,
                                false,
                            ) == NavigationResult.NeedsMore
                        ) {
                            // If waitFor reports ready, re-probe right away;
                            // otherwise force an answer after the settle.
                            wakeReady = waitFor()
                            awakenedOnce = true
                            continue
                        }
                    }
                    delay(settleMs)
                    break
                }
                // Only a landing is acted on; NeedsMore or Nowhere here ends the job silently.
                val latest =
                    classify(
                        pendingInput ?: return@launch,
                        readyToClassify,
                    ) as? NavigationResult.Land
                    ?: return@launch
                onLand(latest.id)
            } finally {
                // After cancel the generation has moved on and cancel already cleared busy and
                // job, so an older job must not touch them.
                if (generation == started) {
                    busyState.value = false
                    job = null
                }
            }
        }
        job!!.start()
    }

    /**
     * Drops any in-flight classification and the pending input.
     */
    fun cancel() {
        job?.cancel()
        job = null
        generation++
        busyState.value = false
        pendingInput = null
    }

    companion object
}
