package app.renlevo.android.api

import java.io.IOException
import java.util.concurrent.CancellationException

/** Central retry policy for the mobile client. */
object RetryPolicy {

    /**
     * Retries [SubsonicException.NetworkException] and plain
     * [java.io.IOException]s, but never a [CancellationException].
     */
    fun isRetryable(e: Throwable): Boolean = when (e) {
        is CancellationException -> false
        is SubsonicException.NetworkException -> true
        is IOException -> true
        else -> false
    }
}
