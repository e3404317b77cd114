package app.renlevo.android.api.link

import app.renlevo.android.model.connect.ChannelMessage
import app.renlevo.android.model.connect.ProtocolException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs [block], enforcing a [timeoutMs]-millisecond deadline.
 *
 * [onTimeout] is invoked immediately when the window expires.
 *
 * @throws ConnectDeadlineException if [block] fails after the deadline has elapsed.
 */
suspend fun <T> raceTimeout(timeoutMs: Long, onTimeout: () -> Unit, block: suspend () -> T): T {
    return coroutineScope {
        var timedOut = AtomicBoolean(false)
        val timer = launch {
            delay(timeoutMs)
            // Set before onTimeout runs, so a block failure caused by onTimeout is reported as a
            // deadline.
            timedOut.set(true)
            onTimeout()
        }
        try {
            val result = block()
            // Without this, coroutineScope would wait out the full delay before returning.
            timer.cancel()
            result
        } catch (e: CancellationException) {
            timer.cancel()
            throw e
        } catch (e: Throwable) {
            timer.cancel()
            // Classify by the flag, not the throwable.
            throw if (timedOut.get()) ConnectDeadlineException() else e
        }
    }
}

/** Sends [message], encoded, over [conn]. */
@Throws(java.io.IOException::class, ProtocolException::class)
suspend fun deliver(conn: Connection, message: ChannelMessage) {
    conn.send(message.encode())
}

/**
 * Parse failures after the deadline also become ConnectDeadlineException.
 */
suspend fun fetchPayload(conn: Connection,timeoutMs: Long,): ChannelMessage =
    raceTimeout(timeoutMs, { conn.close() })
    { ChannelMessage.parse(conn.receive()) }
