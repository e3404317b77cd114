package app.renlevo.android.api.link

import app.renlevo.android.model.connect.ConnectUtils
import app.renlevo.android.model.connect.ChannelMessage
import app.renlevo.android.model.connect.ProtocolException
import java.util.concurrent.CancellationException

/**
 * Races a receive on a connection against the timeout window, and delivers any
 * refusal.
 */
object Fetcher {

    sealed class FetchResult {
        data object Gone : FetchResult()
        class Present(val connection: Connection) : FetchResult()
        class Absent(val connection: Connection) : FetchResult()
    }

    /**
     * Connect, read the first payload within [timeoutMs], and classify it.
     */
    suspend fun fetch(conn: Connection, timeoutMs: Long = 10000L): FetchResult {
        return try {
            conn.connect(timeoutMs)
            // On timeout the connection is closed, which ends a blocked receive; that failure
            // surfaces as ConnectDeadlineException and lands in the Throwable branch below.
            val bytes = raceTimeout(timeoutMs, { conn.close() }) { conn.receive() }
            // Keeps the bytes already read with the connection, so the hello is still available
            // after classification.
            val connection = BufferedConnection(conn, bytes)
            if (ConnectUtils.isValidHello(bytes))
                FetchResult.Present(connection)
            else
                FetchResult.Absent(connection)
        } catch (e: CancellationException) {
            // Caught before Throwable so cancellation propagates instead of becoming Gone.
            conn.close()
            throw e
        } catch (e: ProtocolException) {
            // A failed refusal is ignored; the connection is closed either way.
            runCatching { deliver(conn, ChannelMessage.Refuse(e.code)) }
            conn.close()
            FetchResult.Gone
        } catch (e: Throwable) {
            conn.close()
            FetchResult.Gone
        }

    }
}
