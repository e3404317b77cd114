/*
 * Produces and checks HMAC-SHA256 proofs over the iv followed by the ciphertext; verify re-runs
 * sign and compares the hex strings in constant time.
 */
package app.renlevo.android.model.json

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object HmacSigner {
    // Lowercase hex HMAC-SHA256 over `iv` followed by `ciphertext`.
    fun sign(key: ByteArray, iv: ByteArray, ciphertext: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        mac.update(iv)
        return toHex(mac.doFinal(ciphertext))
    }

    /**
     * The proof is lowercased first, so uppercase hex from a sender still matches.
     */
    fun verify(key: ByteArray, iv: ByteArray, ciphertext: ByteArray, proof: String): Boolean =
        MessageDigest.isEqual(
            sign(key, iv, ciphertext).toByteArray(Charsets.UTF_8),
            proof.lowercase().toByteArray(Charsets.UTF_8),
        )
}
