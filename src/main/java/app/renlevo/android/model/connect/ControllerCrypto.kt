/*
 * Derives HMAC-SHA256 values for a nonce-based handshake and for per-message MACs. Each proof or
 * key keys hmac with the shared secret and feeds a distinct ASCII label first. The controller
 * proof, target proof and session key therefore get different inputs even for the same nonces.
 * sequenceMac then keys on the session key.
 */
package app.renlevo.android.model.connect

import app.renlevo.android.model.json.toHex
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Lowercase hex of these bytes. */
fun ByteArray.toHex(): String = app.renlevo.android.model.json.toHex(this)

/** Shared HMAC / proof / MAC / comparison helpers. */
object ControllerCrypto {
    private val random = SecureRandom()

    // Makes a fresh Mac per call and feeds the parts in order, so the result equals the HMAC of
    // their concatenation.
    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        for (p in parts) mac.update(p)
        return mac.doFinal()
    }

    fun controllerProof(secret: ByteArray, controllerNonce: ByteArray, hello: ByteArray): String =
        hmac(
            secret, "renlevo-connect-v1/controller".toByteArray(Charsets.US_ASCII),
            controllerNonce, hello,
        ).toHex()

    fun targetProof(secret: ByteArray, targetNonce: ByteArray, accepted: ByteArray): String =
        hmac(secret, "renlevo-connect-v1/target".toByteArray(Charsets.US_ASCII), targetNonce, accepted).toHex()

    // Returned as 32 raw bytes rather than hex.
    fun sessionKey(secret: ByteArray, controllerNonce: ByteArray, targetNonce: ByteArray): ByteArray =
        hmac(
            secret, "renlevo-connect-v1/session".toByteArray(Charsets.US_ASCII),
            controllerNonce, targetNonce,
        )

    fun sequenceMac(key: ByteArray, direction: Byte, sequence: Long, payload: ByteArray): String {
        val seq = ByteArray(8)
        // Big-endian 8-byte encoding, e.g. sequence 258 gives 00 00 00 00 00 00 01 02; the MAC
        // covers direction, then this, then payload.
        for (i in 0 until 8) seq[i] = (sequence ushr (56 - 8 * i)).toByte()
        return hmac(key, byteArrayOf(direction), seq, payload).toHex()
    }

    /** Constant-time comparison of both strings lowercased. */
    fun equalsIgnoreCase(left: String, right: String): Boolean = MessageDigest.isEqual(
        left.lowercase().toByteArray(Charsets.UTF_8),
        right.lowercase().toByteArray(Charsets.UTF_8),
    )

    fun randomBytes(): ByteArray = ByteArray(32).also(random::nextBytes)
}
