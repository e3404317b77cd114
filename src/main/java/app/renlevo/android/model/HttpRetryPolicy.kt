package app.renlevo.android.model

/**
 * Retry policy for HTTP failures: 429 responses honour a retry-after of up to
 * one minute or fall back to exponential backoff; network failures and 5xx
 * responses get two short retries.
 */
object HttpRetryPolicy {

    sealed interface Failure {
        data class Http(val code: Int, val retryAfter: String?) : Failure
        data object Network : Failure
    }

    /**
     * Delay before retry number [attempt] (1-based: the first failure is 1),
     * or null when the failure is terminal for this policy.
     */
    fun retryDelayMillis(failure: Failure, attempt: Int): Long? {
        // Attempts index the delay tables at attempt - 1, so zero or less would be out of range.
        require(attempt >= 1) { "the first failure is number 1" }
        return when {
            failure is Failure.Http && failure.code == 429 ->
                if (attempt > MAX_RATE_LIMIT_RETRIES) {
                    null
                } else {
                    // A retry-after value wins but is capped at 60 seconds: "120" gives 60_000 ms
                    // and "5" gives 5_000. An absent or unparsable value falls back to the table,
                    // so attempt 3 gives 8_000.
                    val seconds = parseRetryAfter(failure.retryAfter)
                        ?.coerceAtMost(BACKOFF_SECONDS.last())
                        ?: BACKOFF_SECONDS[attempt - 1]
                    seconds * 1000
                }

            // Attempt 1 waits 1_500 ms, attempt 2 waits 3_000, and attempt 3 gets null. Other 4xx
            // codes never retry.
            failure is Failure.Network || (failure is Failure.Http && failure.code in 500..599) ->
                if (attempt > MAX_TRANSIENT_RETRIES) null
                else RATE_LIMIT_DELAYS_MS[attempt - 1]

            else -> null
        }
    }

    /** Delta-seconds only: a non-negative integer. Anything else yields null. */
    fun parseRetryAfter(value: String?): Long? =
        value?.trim()?.toLongOrNull()?.takeIf { it >= 0 }

    /**
     * Must not exceed the size of BACKOFF_SECONDS, which is indexed up to this attempt.
     */
    private const val MAX_RATE_LIMIT_RETRIES = 6

    /**
     * Must not exceed the size of RATE_LIMIT_DELAYS_MS.
     */
    private const val MAX_TRANSIENT_RETRIES = 2

    // 2, 4, 8, 16, 32, then capped at one minute.
    private val BACKOFF_SECONDS = longArrayOf(2, 4, 8, 16, 32, 60)

    private val RATE_LIMIT_DELAYS_MS = longArrayOf(1_500, 3_000)
}
