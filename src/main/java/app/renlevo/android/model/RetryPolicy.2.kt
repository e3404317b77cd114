package app.renlevo.android.model

// Only retry a failed load once server and token exist, and, when the elapsed
// time is known, only once it has reached the minimum interval.
object RetryPolicy {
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
