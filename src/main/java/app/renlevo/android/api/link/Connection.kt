/*
 * A byte link: connect within a timeout, exchange whole messages, then close.
 */
package app.renlevo.android.api.link

interface Connection {
    suspend fun connect(timeout: Long)
    suspend fun send(bytes: ByteArray)
    suspend fun receive(): ByteArray
    fun close()
}
