package app.renlevo.android.model

import java.util.LinkedHashSet
import kotlin.math.max

/**
 * Bounded worker-pool scheduling for parallel jobs.
 * The core rule: never keep more than [lanes] jobs in flight, and
 * hand each idle lane the next job in list order.
 *
 * Pure (no coroutines): the driver calls
 * [takeBatch] to launch, [release] when a job SETTLES, then [takeBatch] again;
 * [isDone] is true once the source is exhausted (or [finish] called) and nothing
 * is in flight. Single-threaded use only — the driving loop must be the sole caller.
 */
class LaneScheduler(count: Int, lanes: Int) {
    private val count = max(0, count)
    /**
     * A lane count below 1 becomes 1, so takeBatch can always launch when jobs remain.
     */
    private val lanes = max(1, lanes)
    private var nextIndex = 0
    private val inFlight = LinkedHashSet<Int>()
    private var finished = false

    /** Done == no more jobs will start AND none are outstanding. */
    val isDone: Boolean
        get() = inFlight.isEmpty() && (finished || nextIndex >= count)

    /** Pulls idle lanes full (up to `lanes` in flight) and returns the NEW indices to launch. */
    fun takeBatch(): List<Int> {
        // After finish nothing new launches, but isDone still waits for in-flight jobs to be
        // released.
        if (finished) return emptyList()
        val batch = mutableListOf<Int>()
        // With count 5 and lanes 2, the first batch is [0,1]; after release(0) the next is [2].
        while (inFlight.size < lanes && nextIndex < count) {
            batch += nextIndex
            inFlight.add(nextIndex)
            nextIndex++
        }
        return batch
    }

    /** Frees the lane for a job that has SETTLED. */
    fun release(index: Int) {
        // Releasing an index that is not in flight does nothing.
        inFlight.remove(index)
    }

    /** Stops scheduling new jobs (cancellation / abort); the outstanding ones just finish being released. */
    fun finish() {
        finished = true
    }
}
