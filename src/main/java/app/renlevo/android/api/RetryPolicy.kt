package app.renlevo.android.api

import java.io.IOException
import java.util.concurrent.CancellationException

/** Central retry policy for the mobile client. */
object RetryPolicy {

    /**
     * Retries [SubsonicException.NetworkException], the request path's [ApiErrors.NetworkException] and plain
     * [java.io.IOException]s, but never a [CancellationException].
     */
    fun isRetryable(e: Throwable): Boolean = when (e) {
        is CancellationException -> false
        is SubsonicException.NetworkException -> true
        is ApiErrors.NetworkException -> true
        is IOException -> true
        else -> false
    }

    /** What to do with a cover-art answer. */
    enum class RetryDecision { KEEP, RETRY, GIVE_UP }

    /** Cover-art requests are tried at most this often. */
    const val MAX_COVER_ATTEMPTS = 2

    /**
     * An answer is kept unless it is an empty 2xx or a 5xx; such an answer is retried until
     * [attempt] reaches [MAX_COVER_ATTEMPTS], then given up.
     */
    fun decide(code: Int, contentLength: Long, attempt: Int): RetryDecision {
        val bad = (code in 200..299 && contentLength == 0L) || code >= 500
        return when {
            !bad -> RetryDecision.KEEP
            attempt < MAX_COVER_ATTEMPTS -> RetryDecision.RETRY
            else -> RetryDecision.GIVE_UP
        }
    }
}
