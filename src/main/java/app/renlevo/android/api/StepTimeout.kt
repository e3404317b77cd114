package app.renlevo.android.api

import app.renlevo.android.model.AutoMixFiller
import java.net.SocketTimeoutException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Runs a suspend step under a hard timeout so a single hung call surfaces as a
 * [SocketTimeoutException] instead of stalling the AutoMix run.
 *
 * Also holds the [isTransient] classifier, which treats an
 * [OfflineModeException] anywhere in the cause chain as transient.
 */
object StepTimeout {

    /**
     * True when [e], or one of its first causes, is an [OfflineModeException],
     * or when [AutoMixFiller.isConnectivityFailure] classifies [e] as a
     * connectivity failure.
     */
    fun isTransient(e: Throwable): Boolean {
        // Walk the cause chain (at most 8 hops) - don't trust the top-level type alone.
        var cur: Throwable? = e
        var hops = 0
        // The eight-hop cap also ends the walk if a cause chain loops back on itself; an
        // OfflineModeException deeper than that is missed.
        while (cur != null && hops < 8) {
            if (cur is OfflineModeException) return true
            cur = cur.cause
            hops++
        }
        // This check runs on the original throwable, not on the last cause visited.
        return AutoMixFiller.isConnectivityFailure(e)
    }

    suspend fun <T> runWithTimeout(timeoutMillis: Long = 6_000, block: suspend () -> T): T =
        try {
            // Only the timeout is converted; an outer cancellation still propagates unchanged.
            withTimeout(timeoutMillis) { block() }
        } catch (e: TimeoutCancellationException) {
            // Surface as SocketTimeoutException so callers' existing IOException
            // handlers treat a hung step like any other network failure.
            throw SocketTimeoutException("AutoMix step took longer than ${timeoutMillis}ms")
        }
}
