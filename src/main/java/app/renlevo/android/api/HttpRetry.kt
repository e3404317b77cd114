/*
 * Sends one OkHttp request in a loop, asking HttpRetryPolicy after each network exception or
 * unsuccessful response how long to wait before trying again, and stopping when it returns null.
 * Both failure kinds share one attempt counter, so the policy sees a single running total.
 */
package app.renlevo.android.api

import app.renlevo.android.model.HttpRetryPolicy
import java.io.IOException
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object HttpRetry {
    /**
     * Executes [request], retrying network failures and unsuccessful responses
     * for as long as the retry policy yields a delay.
     */
    @Throws(IOException::class)
    suspend fun executeWithRetry(
        client: OkHttpClient,
        request: Request,
        onRetry: suspend (delayMs: Long) -> Unit = { delay(it) },
    ): Response {
        var attempt = 0
        while (true) {
            val response = try {
                client.newCall(request).execute()
            } catch (e: IOException) {
                // Counted before asking the policy, so the first failure is passed as attempt 1.
                attempt++
                val delayMs = HttpRetryPolicy.retryDelayMillis(
                    HttpRetryPolicy.Failure.Network,
                    attempt,
                ) ?: throw e
                onRetry(delayMs)
                continue
            }
            if (response.isSuccessful) return response
            val failure = HttpRetryPolicy.Failure.Http(
                code = response.code,
                retryAfter = response.header("Retry-After"),
            )
            attempt++
            val delayMs = HttpRetryPolicy.retryDelayMillis(failure, attempt)
                ?: return response
            // Closed before waiting, since only the last unsuccessful response is handed back to
            // the caller unclosed.
            response.close()
            onRetry(delayMs)
        }
    }
}
