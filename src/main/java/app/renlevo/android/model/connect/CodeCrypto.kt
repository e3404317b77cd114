package app.renlevo.android.model.connect

import app.renlevo.android.model.json.toHex
import kotlin.text.Charsets

/**
 * Derivations from the group access code, each a [ControllerCrypto.hmac] over a
 * domain label followed by the given parts.
 */
object CodeCrypto {
    /**
     * Labels are ASCII and come before the other parts in each hmac. Changing a label, the order
     * of parts, or the newline byte between request id and offer SDP changes every value built
     * from it, so both peers must feed identical bytes. hostCode takes the answer SDP as raw
     * bytes, with no separator.
     */
    private fun String.asciiBytes(): ByteArray = toByteArray(Charsets.US_ASCII)

    /** The key derived from the code's secret. */
    fun deriveKey(secret: ByteArray): ByteArray =
        ControllerCrypto.hmac(secret, "renlevo-connect-v2/key".asciiBytes())

    /** The room tag: the first 8 bytes of the tag derivation, as hex. */
    fun deriveTag(key: ByteArray): String =
        ControllerCrypto.hmac(key, "renlevo-connect-v2/tag".asciiBytes())
            .copyOf(8)
            .toHex()

    /** Guest proof over nonce, salt, request id and offer SDP, as hex. */
    fun guestCode(
        key: ByteArray,
        nonce: ByteArray,
        salt: ByteArray,
        requestId: String,
        offerSdp: String,
    ): String = ControllerCrypto.hmac(
        key,
        "renlevo-connect-v2/guest".asciiBytes(),
        nonce,
        salt,
        requestId.toByteArray(Charsets.UTF_8),
        byteArrayOf(0x0A),
        offerSdp.toByteArray(Charsets.UTF_8),
    ).toHex()

    /** Host proof over nonce and answer SDP, as hex, no separator. */
    fun hostCode(
        key: ByteArray,
        nonce: ByteArray,
        answerSdp: ByteArray,
    ): String = ControllerCrypto.hmac(
        key,
        "renlevo-connect-v2/host".asciiBytes(),
        nonce,
        answerSdp,
    ).toHex()

    /** The raw session key over nonce and salt. */
    fun sessionKey(key: ByteArray, nonce: ByteArray, salt: ByteArray): ByteArray =
        ControllerCrypto.hmac(key, "renlevo-connect-v2/session".asciiBytes(), nonce, salt)
}
