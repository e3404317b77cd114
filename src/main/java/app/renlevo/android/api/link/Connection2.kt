package app.renlevo.android.api.link

interface Connection2 {
    suspend fun connect2(timeout: Long)
    suspend fun send(bytes: ByteArray)
    suspend fun receive(): ByteArray
    fun close()
}
