package app.renlevo.android.api

import java.util.concurrent.CancellationException

/**
 * Runs a remote [block][runSafely] and translates the outcome into a
 * [SendState].
 */
object SafeRunner {

    /**
     * Runs [block]; if it succeeds returns [SendState.Sent], if it fails with a
     * retryable cause and [onQueued] is set runs [onQueued] and returns
     * [SendState.Queued], and otherwise returns [SendState.Refused] with the
     * original error.
     */
    suspend fun runSafely(
        onQueued: (() -> Unit)?,
        block: suspend () -> Unit,
    ): SendState {
        val failure = try {
            block()
            null
        } catch (e: CancellationException) {
            // Cancellation propagates instead of becoming a result.
            throw e
        } catch (e: Throwable) {
            // Any other Throwable, including an Error, becomes a result instead of being rethrown.
            e
        }
        return when {
            failure == null -> SendState.Sent
            // Without onQueued, even a retryable failure is Refused, so the caller still sees it.
            onQueued != null && NetworkErrorClassifier.isRetryable(failure) -> {
                onQueued(); SendState.Queued
            }
            else -> SendState.Refused(failure)
        }
    }
}
