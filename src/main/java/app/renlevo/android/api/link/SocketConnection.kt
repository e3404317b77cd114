/*
 * Carries length-prefixed frames over a TCP socket, either one it dials itself or one a server
 * already accepted. connect dials only when an address is known, send encodes a frame and writes
 * it under a lock so concurrent writers do not interleave, and receive reads a length header and
 * then the payload. close sets a volatile flag that the other calls check, so failures after
 * closing surface as TransportClosedException instead of raw socket errors.
 */
package app.renlevo.android.api.link

import app.renlevo.android.model.connect.RefusalCode
import app.renlevo.android.model.connect.FrameCodec
import app.renlevo.android.model.connect.ProtocolException
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SocketConnection private constructor(
    private val socket: Socket,
    private val address: InetSocketAddress?,
) : Connection {
    /**
     * The outbound form starts with an unconnected socket that connect will dial.
     */
    constructor(host: String, port: Int) : this(Socket(), InetSocketAddress(host, port))

    /**
     * The accepted form has no address, so connect returns at once.
     */
    constructor(accepted: Socket) : this(accepted, null)

    private val lock = Any()

    @Volatile
    private var closed = false

    override suspend fun connect(timeout: Long) {
        if (closed) throw TransportClosedException()
        val remote = address ?: return
        if (socket.isConnected) return
        withContext(Dispatchers.IO) {
            try {
                socket.tcpNoDelay = true
                // Socket.connect takes an int, so the timeout is clamped: 0 becomes 1 ms and
                // 5_000_000_000 becomes Int.MAX_VALUE.
                socket.connect(remote, timeout.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt())
            } catch (error: IOException) {
                // Closing here makes any later call throw TransportClosedException.
                close()
                throw error
            }
        }
        // Checked again because close may have run while the dial was blocking.
        if (closed) throw TransportClosedException()
    }

    override suspend fun send(bytes: ByteArray) {
        val frame = FrameCodec.encodeFrame(bytes)
        if (closed) throw TransportClosedException()
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                val output = socket.getOutputStream()
                output.write(frame)
                output.flush()
            }
        }
    }

    override suspend fun receive(): ByteArray =
        withContext(Dispatchers.IO) {
            if (closed) throw TransportClosedException()
            try {
                if (address == null) {
                    runCatching { socket.tcpNoDelay = true }
                }
                // A zero timeout makes reads block until data arrives.
                socket.soTimeout = 0
                val input = socket.getInputStream()
                // A frame is a 4-byte length header followed by that many payload bytes.
                val size = FrameCodec.decodeLength(input.readFully(4))
                // A zero or negative length is rejected as malformed.
                if (size <= 0) throw ProtocolException(RefusalCode.MALFORMED)
                input.readFully(size)
            } catch (error: IOException) {
                // An error caused by a concurrent close is reported as TransportClosedException.
                if (closed) throw TransportClosedException()
                throw error
            }
        }

    override fun close() {
        closed = true
        runCatching { socket.close() }
    }

    private fun InputStream.readFully(size: Int): ByteArray {
        // Storage grows with the bytes actually received rather than the announced size.
        val chunk = ByteArray(minOf(size, 8192))
        val out = ByteArrayOutputStream(chunk.size)
        var remaining = size
        while (remaining > 0) {
            val count = read(chunk, 0, minOf(chunk.size, remaining))
            if (count < 0) throw EOFException("connect peer closed")
            out.write(chunk, 0, count)
            remaining -= count
        }
        return out.toByteArray()
    }
}
