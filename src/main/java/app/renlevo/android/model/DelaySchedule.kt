package app.renlevo.android.model

/**
 * Maps a playback position onto a looping schedule of per-step delays in
 * milliseconds: which step is active, and how long until the next one begins.
 */
class DelaySchedule(delaysMs: List<Int>) {
    private val delays: List<Int>
    private val cumulativeDelays: LongArray
    private val totalDuration: Long

    init {
        // Floor each step at 1ms so the total duration is never zero and
        // every step has a distinct boundary; an empty list falls back to a
        // single 100ms step.
        this.delays = if (delaysMs.isEmpty()) listOf(100) else delaysMs.map { it.coerceAtLeast(1) }
        cumulativeDelays = LongArray(delays.size)
        var accumulated = 0L
        delays.forEachIndexed { index, delay ->
            accumulated += delay
            cumulativeDelays[index] = accumulated
        }
        // This never throws, because delays always holds at least one entry. For example, [100,
        // 200, 50] gives cumulative [100, 300, 350] and a total of 350.
        totalDuration = cumulativeDelays.last()
    }

    /** The step index active at [positionMs], wrapping around the total duration. */
    fun indexAt(positionMs: Long): Int {
        // Negative positions count as 0. With the example above, 420 wraps to 70 and maps to step
        // 0. Exactly 100 maps to step 1, because each boundary belongs to the next step.
        val target = positionMs.coerceAtLeast(0L) % totalDuration
        var low = 0
        var high = cumulativeDelays.size - 1
        // Upper-bound binary search: the first step whose cumulative-delay
        // boundary lies strictly after [target] is the active step.
        while (low < high) {
            val mid = (low + high) / 2
            if (cumulativeDelays[mid] > target) {
                high = mid
            } else {
                low = mid + 1
            }
        }
        return low
    }

    /**
     * How many milliseconds remain, measured from [positionMs], before the
     * step active at that position ends. Clamped to a 1ms floor.
     */
    fun timeUntilNextStep(positionMs: Long): Long {
        val wrapped = positionMs.coerceAtLeast(0L) % totalDuration
        // At 420, the boundary 100 minus the wrapped 70 leaves 30ms.
        val currentStepBoundary = cumulativeDelays[indexAt(positionMs)]
        return (currentStepBoundary - wrapped).coerceAtLeast(1L)
    }
}
