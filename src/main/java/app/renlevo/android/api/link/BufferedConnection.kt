/*
 * Wraps a connection so bytes that were already read come back from the first receive call, while
 * every other call goes straight to the delegate.
 */
package app.renlevo.android.api.link

class BufferedConnection(
    private val delegate: Connection,
    buffer: ByteArray,
) : Connection {
    private val lock = Any()
    private var pendingBuffer: ByteArray? = buffer

    override suspend fun connect(timeout: Long) = delegate.connect(timeout)

    override suspend fun send(bytes: ByteArray) = delegate.send(bytes)

    override suspend fun receive(): ByteArray {
        // The pre-read bytes are handed out once before reading from the delegate.
        val buffered =
            synchronized(lock) {
                // Reading and clearing the buffer under the lock means two concurrent receives
                // cannot both get it.
                val value = pendingBuffer
                pendingBuffer = null
                value
            }
        return buffered ?: delegate.receive()
    }

    override fun close() = delegate.close()
}
