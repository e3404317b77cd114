package app.renlevo.android.api

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Shared auth-token and salt utilities.
 */
object TokenUtils {

    private val random = SecureRandom()

    /**
     * Lowercase hex MD5 digest of `secret + salt`.
     */
    fun md5(secret: String, salt: String): String {
        val digest = MessageDigest.getInstance("MD5")
        // The default charset for toByteArray is UTF-8. Each byte formats as two hex digits,
        // giving 32 characters.
        return digest.digest((secret + salt).toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Random alphanumeric token of [length] characters (12 by default).
     */
    fun randomToken(length: Int = 12): String {
        return buildString(length) {
            repeat(length) {
                // nextInt(62) matches the 62-character alphabet, so each character is drawn
                // uniformly.
                append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"[random.nextInt(62)])
            }
        }
    }
}
