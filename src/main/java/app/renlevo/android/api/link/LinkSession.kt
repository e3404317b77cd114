/*
 * Runs one encrypted link to a peer over a Connection with three coroutines on one scope. A writer
 * drains an unbounded outbox, encrypting and delivering each message. A reader receives frames and
 * dispatches them. A pinger sends keepalives and ends the link after silence. start must run
 * before queued messages are written. Local close and shutdown (error or remote Bye) race on the
 * closed flag, so only the first runs teardown and onClose is called at most once, after which
 * traffic counters and the last round-trip time are logged.
 */
package app.renlevo.android.api.link

import app.renlevo.android.model.connect.ErrorCode
import app.renlevo.android.model.connect.ChannelMessage
import app.renlevo.android.model.connect.ConnectMessage
import app.renlevo.android.model.connect.SecureChannel
import app.renlevo.android.model.connect.UnsupportedCommandException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class LinkSession(
    val peer: Meta,
    private val wire: Connection,
    private val codec: SecureChannel,
    private val timing: ConnectTiming = ConnectTiming.defaultTiming()
) {

    /**
     * SupervisorJob keeps one job's failure from cancelling the others; the scope itself is never
     * cancelled here, so the follow-up launches in close and shutdown still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + SerialDispatcher.dispatcher)
    /**
     * Being unbounded, trySend in send only fails once the outbox is closed, and the message is
     * then dropped without notice.
     */
    private val outbox = Channel<ConnectMessage>(Channel.UNLIMITED)
    private val closed = AtomicBoolean(false)
    @Volatile private var lastReceivedAt = System.currentTimeMillis()
    @Volatile private var lastSentAt = System.currentTimeMillis()
    private var writeJob: Job? = null
    private var readJob: Job? = null
    private var pingJob: Job? = null

    var onFrame: ((ConnectMessage) -> Unit)? = null
    var onClose: ((Throwable?) -> Unit)? = null

    // Round-trip time and traffic counters reported when the link ends.
    @Volatile private var rttMillis: Long? = null
    @Volatile private var sentStates = 0
    @Volatile private var sentDeltas = 0
    @Volatile private var receivedStates = 0
    @Volatile private var receivedDeltas = 0
    @Volatile private var receivedCommands = 0
    /**
     * Set once per quiet period and cleared by any incoming frame, so the stale debug line is
     * logged once per silence.
     */
    @Volatile private var stale = false

    val isOpen: Boolean get() = !closed.get()

    fun start() {
        lastReceivedAt = System.currentTimeMillis()
        lastSentAt = System.currentTimeMillis()

        writeJob = scope.launch {
            try {
                for (message in outbox) {
                    val frame = try {
                        codec.encrypt(message)
                    } catch (error: Exception) {
                        // A message that fails to encrypt is skipped and the link stays up.
                        continue
                    }
                    deliver(wire, frame)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                shutdown(error)
            }
        }

        readJob = scope.launch {
            while (isActive) {
                val bytes = try {
                    wire.receive()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    shutdown(error)
                    return@launch
                }
                handleFrame(bytes)
            }
        }

        pingJob = scope.launch {
            while (isActive) {
                // With a 5000 ms ping interval and a 20000 ms idle timeout, the check runs every
                // 1250 ms; 10 ms is the floor.
                delay(max(10L, minOf(timing.pingIntervalMs, timing.idleTimeoutMs) / 4))
                if (closed.get()) return@launch
                val now = System.currentTimeMillis()

                // With a 5000 ms ping interval, the link is marked stale after 10000 ms without a
                // frame.
                if (!stale && now - lastReceivedAt >= 2 * timing.pingIntervalMs) {
                    stale = true
                    LinkLogger.debug("link to ${peer.name}: " +
                            "nothing heard for ${now - lastReceivedAt} ms (two ping intervals)")
                }
                if (now - lastReceivedAt >= timing.idleTimeoutMs) {
                    LinkLogger.info("link to ${peer.name}: " +
                            "silent for ${timing.idleTimeoutMs} ms, closing")
                    shutdown(ConnectDeadlineException())
                    return@launch
                }
                // Every send refreshes lastSentAt, so regular outgoing traffic stands in for
                // pings.
                if (now - lastSentAt >= timing.pingIntervalMs) {
                    send(ConnectMessage.Ping(now))
                }
            }
        }
    }

    fun send(message: ConnectMessage) {
        if (closed.get()) return
        // States and deltas are counted when queued, even if encryption later skips them.
        when (message) {
            is ConnectMessage.State -> sentStates += 1
            is ConnectMessage.Delta -> sentDeltas += 1
            else -> {}
        }
        lastSentAt = System.currentTimeMillis()
        outbox.trySend(message)
    }

    fun close(reason: String) {
        if (closed.get()) return
        // Bye is queued before the flag flips because send ignores messages once closed; the
        // compareAndSet then stops teardown if shutdown won in between.
        send(ConnectMessage.Bye(reason = reason))
        if (!closed.compareAndSet(false, true)) return
        logStats("closed here${if (reason.isNotEmpty()) " ($reason)" else ""}", summary = false)
        outbox.close()
        pingJob?.cancel()
        readJob?.cancel()
        val callback = onClose
        onClose = null
        val write = writeJob
        // The writer is not cancelled: closing the outbox lets it drain, with up to 2 s plus 50 ms
        // for the Bye to go out before the wire closes.
        scope.launch {
            callback?.invoke(null)
            withTimeoutOrNull(2_000) { write?.join() }
            delay(50)
            wire.close()
        }
    }

    private fun shutdown(error: Throwable?) {
        if (!closed.compareAndSet(false, true)) return
        logStats(
            if (error == null) "ended with bye" else "dropped (${error.javaClass.simpleName})",
            summary = true
        )
        outbox.close()
        pingJob?.cancel()
        readJob?.cancel()
        // Unlike close, the wire is closed at once without flushing the outbox.
        wire.close()
        val callback = onClose
        onClose = null
        scope.launch { callback?.invoke(error) }
    }

    private fun handleFrame(data: ByteArray) {
        if (closed.get()) return
        // Any frame, even one that later fails to open, counts as life for the idle and stale
        // checks.
        lastReceivedAt = System.currentTimeMillis()
        stale = false

        val message = try {
            codec.decrypt(ChannelMessage.parse(data))
        } catch (error: UnsupportedCommandException) {
            // An unsupported command is answered with an error and the link stays open.
            LinkLogger.debug("link to ${peer.name}: command ${error.code} " +
                    "is unsupported here")
            send(ConnectMessage.Error(error.code, ErrorCode.UNSUPPORTED))
            return
        } catch (error: Exception) {
            LinkLogger.info("link to ${peer.name}: a frame did not open " +
                    "(${error.javaClass.simpleName}), dropping the link")
            wire.close()
            shutdown(error)
            return
        }

        when (message) {
            is ConnectMessage.Ping -> send(ConnectMessage.Pong(message.t))
            is ConnectMessage.Pong -> rttMillis = System.currentTimeMillis() - message.t
            is ConnectMessage.Bye -> {
                // onFrame sees the Bye before teardown; shutdown(null) then logs it as ended with
                // bye.
                onFrame?.invoke(message)
                wire.close()
                shutdown(null)
            }
            else -> {
                // Ping, Pong and Bye are handled above, so they are never counted here.
                when (message) {
                    is ConnectMessage.State -> receivedStates += 1
                    is ConnectMessage.Delta -> receivedDeltas += 1
                    is ConnectMessage.Command, is ConnectMessage.Radio, is ConnectMessage.Mark ->
                        receivedCommands += 1
                    else -> {}
                }
                onFrame?.invoke(message)
            }
        }
    }

    /**
     * Teardown by shutdown logs at info, and a local close logs at debug.
     */
    private fun logStats(event: String, summary: Boolean) {
        val rtt = rttMillis?.let { "$it ms" } ?: "none"
        val text = "link to ${peer.name} $event; sent $sentStates states and $sentDeltas deltas, " +
                "received $receivedStates states, $receivedDeltas deltas and $receivedCommands commands, " +
                "last ping $rtt"
        if (summary) LinkLogger.info(text) else LinkLogger.debug(text)
    }
}
