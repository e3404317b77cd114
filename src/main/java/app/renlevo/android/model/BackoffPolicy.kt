package app.renlevo.android.model

/** When a cover that failed to load may be asked for again: after each miss the wait grows, up to the last delay. */
object BackoffPolicy {
    /** The wait after the first, second, third… miss; later misses keep the last one. */
    val retryDelaysMs: List<Long> = listOf(2_000L, 10_000L, 60_000L, 300_000L)

    /** Whether a cover that missed [misses] times, last tried at [lastAttemptMs], may be tried at [nowMs]. */
    fun shouldRetry(misses: Int, lastAttemptMs: Long, nowMs: Long): Boolean {
        if (misses <= 0) return true
        val delay = retryDelaysMs[minOf(misses, retryDelaysMs.size) - 1]
        return nowMs - lastAttemptMs >= delay
    }
}
