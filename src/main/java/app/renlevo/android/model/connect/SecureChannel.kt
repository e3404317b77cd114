package app.renlevo.android.model.connect

import app.renlevo.android.model.json.JsonCodec
import app.renlevo.android.model.json.base64Encode

/**
 * Seals and opens messages for the secure channel phase.
 *
 * Each frame carries a sequence number, a base64 body and a MAC over the
 * session key, a direction byte (the controller sends with 0x43, the other
 * side with 0x54), the sequence number and the body. Each side keeps a
 * monotonic send counter and requires every incoming frame to carry exactly
 * the last received counter + 1.
 * Old, reordered, replayed, and duplicate control messages fail closed.
 */
class SecureChannel(private val sessionKey: ByteArray, isController: Boolean) {
    /**
     * Each role sends with one byte and verifies with the other, so a frame reflected back to its
     * own sender fails the MAC check.
     */
    private val sendDirection: Byte = if (isController) 0x43 else 0x54.toByte()
    private val receiveDirection: Byte = if (isController) 0x54.toByte() else 0x43

    private var sendCounter: Long = 0L
    private var receiveCounter: Long = 0L

    /** Seal a message for sending. */
    fun encrypt(message: ConnectMessage): ChannelMessage.Sealed {
        val plaintext = message.encode()
        // Incremented before use, so the first frame carries seq 1, matching the receiver's check
        // of 0 + 1.
        sendCounter++
        val seq = sendCounter
        val mac = ControllerCrypto.sequenceMac(sessionKey, sendDirection, seq, plaintext)
        return ChannelMessage.Sealed(
            seq = seq,
            body = base64Encode(plaintext),
            mac = mac,
        )
    }

    /** Open a received sealed message, enforcing strictly monotonic sequence. */
    fun decrypt(sealed: ChannelMessage): ConnectMessage {
        // Frames that aren't sealed are rejected before any decoding.
        if (sealed !is ChannelMessage.Sealed) throw ErrorFactory.malformed()
        val plaintext = JsonCodec.decodeBase64(sealed.body) ?: throw ErrorFactory.malformed()
        val expectedMac = ControllerCrypto.sequenceMac(
            sessionKey, receiveDirection, sealed.seq, plaintext,
        )
        // Sequence and MAC failures both throw BAD_PROOF, so the error doesn't reveal which check
        // failed.
        if (sealed.seq != receiveCounter + 1 ||
            !ControllerCrypto.equalsIgnoreCase(sealed.mac, expectedMac)
        ) {
            throw ProtocolException(RefusalCode.BAD_PROOF)
        }
        // Only advance past a frame whose sequence and MAC verified: replayed,
        // reordered, or tampered-with frames fail closed above.
        receiveCounter = sealed.seq
        // The counter has already advanced, so a verified frame whose body fails to decode is
        // still consumed.
        return ConnectMessage.parse(plaintext)
    }
}
