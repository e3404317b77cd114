package app.renlevo.android.model.connect

/**
 * Frames are a 4-byte big-endian length followed by that many payload bytes. Both directions cap
 * the payload at 262144 bytes (256 KiB).
 */
object FrameCodec {
    /** Prefixes the payload with its length as a 4-byte big-endian integer. */
    @Throws(ProtocolException::class)
    fun encodeFrame(payload: ByteArray): ByteArray {
        // The lambda throws before require can build its message, so callers get ProtocolException
        // rather than IllegalArgumentException.
        require(payload.size <= 262144) { throw ProtocolException(RefusalCode.TOO_LARGE) }
        val len = payload.size
        // Example: a 300-byte payload gets the header 00 00 01 2C.
        val header = byteArrayOf(
            (len ushr 24).toByte(),
            (len ushr 16).toByte(),
            (len ushr 8).toByte(),
            len.toByte(),
        )
        return header + payload
    }

    /** Reads the payload length from a 4-byte big-endian frame header. */
    @Throws(ProtocolException::class)
    fun decodeLength(header: ByteArray): Int {
        require(header.size == 4) { throw ErrorFactory.malformed() }
        // The bytes are assembled as a Long, so a header with the top bit set stays positive and
        // is rejected as TOO_LARGE instead of turning negative.
        val length = ((header[0].toLong() and 0xFF) shl 24) or
            ((header[1].toLong() and 0xFF) shl 16) or
            ((header[2].toLong() and 0xFF) shl 8) or
            (header[3].toLong() and 0xFF)
        require(length <= 262144L) { throw ProtocolException(RefusalCode.TOO_LARGE) }
        return length.toInt()
    }
}
