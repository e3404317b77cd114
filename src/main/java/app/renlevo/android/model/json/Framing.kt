package app.renlevo.android.model.json

/**
 * Length-prefixed message framing: a four-byte big-endian length, then the message body. Bodies
 * over 262144 bytes are rejected.
 */
object Framing {
    /** Encode a message to wire bytes: 4-byte big-endian length + body. */
    @Throws(PayloadException::class)
    fun encode(message: SendToMessage): ByteArray {
        val body = message.encode()
        // Checked before building the prefix, so an encoded length never exceeds the ceiling
        // decodeLength accepts.
        if (body.size > 262144) throw PayloadException(ErrorCode.TOO_LARGE)
        val length = body.size
        // Big-endian: a length of 300 encodes as 00 00 01 2C.
        val prefix = byteArrayOf(
            (length ushr 24).toByte(),
            (length ushr 16).toByte(),
            (length ushr 8).toByte(),
            length.toByte(),
        )
        return prefix + body
    }

    /** Read the 4-byte big-endian length prefix, rejecting anything over the ceiling. */
    @Throws(PayloadException::class)
    fun decodeLength(prefix: ByteArray): Int {
        if (prefix.size != 4) throw PayloadException(ErrorCode.MALFORMED)
        // Masking undoes byte sign extension. Widening to Long keeps a prefix with the top bit set
        // from turning negative and slipping past the ceiling.
        val length = ((prefix[0].toLong() and 0xFF) shl 24) or
            ((prefix[1].toLong() and 0xFF) shl 16) or
            ((prefix[2].toLong() and 0xFF) shl 8) or
            (prefix[3].toLong() and 0xFF)
        if (length > 262144L) throw PayloadException(ErrorCode.TOO_LARGE)
        return length.toInt()
    }

    /** Decode a message from its body (after the length prefix), enforcing the ceiling. */
    @Throws(PayloadException::class)
    fun decode(body: ByteArray): SendToMessage {
        // Rechecked because a body may arrive without going through decodeLength.
        if (body.size > 262144) throw PayloadException(ErrorCode.TOO_LARGE)
        return SendToMessage.parse(body)
    }
}
