package app.renlevo.android.model

/**
 * Non-2xx status codes and a positive retryAfter keep; otherwise the first
 * attempt retries and later attempts refuse.
 */
object RetryPolicy {

    enum class RetryDecision { KEEP, RETRY, REFUSE }

    fun decide(statusCode: Int, retryAfter: Long, attemptCount: Int): RetryDecision = when {
        // Any status outside 200..299, including 1xx and 3xx, keeps.
        statusCode !in 200..299 -> RetryDecision.KEEP
        retryAfter > 0L -> RetryDecision.KEEP
        // An attemptCount of 0 or 1 retries; 2 or more refuses.
        attemptCount <= 1 -> RetryDecision.RETRY
        else -> RetryDecision.REFUSE
    }

    // Only retry a failed load once server and token exist, and, when the elapsed
    // time is known, only once it has reached the minimum interval.
    fun isReady(
        hasServer: Boolean,
        hasToken: Boolean,
        elapsedMillis: Long?,
        minIntervalMillis: Long,
    ): Boolean {
        if (!hasServer || !hasToken) return false
        // A null elapsed time imposes no wait.
        if (elapsedMillis == null) return true
        return elapsedMillis >= minIntervalMillis
    }
}
