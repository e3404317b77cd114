package app.renlevo.android.model

/**
 * Resolve the wait interval from the metered-network limiter, falling back to
 * [DEFAULT_INTERVAL] unless the unlimited flag is set.
 */
object IntervalResolver {
    /** Interval used when the metered-network limiter gives none and the unlimited flag is off. */
    const val DEFAULT_INTERVAL: Int = 1200

    /**
     * The interval from [BitrateLimiter.getBitrateLimit]; otherwise null when
     * [unlimitedInterval] is set, else [DEFAULT_INTERVAL].
     */
    fun resolveInterval(metered: Boolean, unlimitedInterval: Boolean): Int? =
        BitrateLimiter.getBitrateLimit(metered)
            ?: if (unlimitedInterval) null else DEFAULT_INTERVAL
}
