package app.renlevo.android.api.peer

import app.renlevo.android.model.json.ErrorCode
import app.renlevo.android.model.json.Framing
import app.renlevo.android.model.json.SendToMessage
import app.renlevo.android.model.json.PayloadException
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.InputStream
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * One framed Send-To socket: length-prefixed messages read against a deadline
 * and written whole.
 */
class SendToConnection(private val socket: Socket) : Closeable {

    private val input: InputStream get() = socket.getInputStream()

    /** Read one framed message within [timeoutMs]; a stream that blows the deadline
     *  surfaces a [SocketTimeoutException], a peer that closes an [EOFException]. */
    fun receive(timeoutMs: Long): SendToMessage {
        val deadline = System.currentTimeMillis() + timeoutMs
        val length = Framing.decodeLength(readFully(4, deadline))
        if (length <= 0) throw PayloadException(ErrorCode.MALFORMED)
        val frameBytes = readFully(length, deadline)
        return Framing.decode(frameBytes)
    }

    fun send(message: SendToMessage) {
        socket.getOutputStream().apply {
            write(Framing.encode(message))
            flush()
        }
    }

    private fun readFully(count: Int, deadline: Long): ByteArray {
        // Grow with the bytes that actually arrive rather than trusting the
        // announced length up front.
        val chunk = ByteArray(minOf(count, 8192))
        val out = ByteArrayOutputStream(chunk.size)
        var offset = 0
        while (offset < count) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) throw SocketTimeoutException("send-to read deadline")
            socket.soTimeout = remaining.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            val read = input.read(chunk, 0, minOf(chunk.size, count - offset))
            if (read < 0) throw EOFException("send-to peer closed")
            out.write(chunk, 0, read)
            offset += read
        }
        return out.toByteArray()
    }

    override fun close() {
        runCatching { socket.close() }
    }
}
