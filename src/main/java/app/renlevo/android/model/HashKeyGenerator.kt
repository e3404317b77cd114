package app.renlevo.android.model

import java.security.MessageDigest

/**
 * Produces a 22-character Base62 MD5 token from two strings.
 *
 * Algorithm:
 *  1. Normalize each string: lowercase every codepoint.
 *  2. Ta = normalize(a) + U+200B,  Tb = normalize(b) + U+200B
 *  3. MD5(Ta + Tb) as UTF-8 → 16 raw bytes.
 *  4. Encode the bytes as a big-endian number in Base62, left-padded with '0' to 22 chars.
 */
object HashKeyGenerator {

    private const val BASE62_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"

    fun hashPair(displayName: String, synonym: String): String {
        // A separator follows each part, so ("ab", "c") and ("a", "bc") hash differently.
        val combined = "${normalize(displayName)}\u200B${normalize(synonym)}\u200B"
        val digest = MessageDigest.getInstance("MD5").digest(combined.toByteArray(Charsets.UTF_8))
        return encodeBase62Padded(digest, 22)
    }

    private fun normalize(s: String): String {
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            // Lowercasing is per code point and locale-independent. Surrogate pairs are handled as
            // one character.
            sb.appendCodePoint(Character.toLowerCase(cp))
            i += Character.charCount(cp)
        }
        return sb.toString()
    }

    fun encodeBase62Padded(bytes: ByteArray, length: Int): String {
        val sb = StringBuilder()
        // Dropping leading zero bytes lets an all-zero digest encode as "" and pad to all '0's.
        var value = bytes.map { it.toInt() and 0xFF }.dropWhile { it == 0 }
        while (value.isNotEmpty()) {
            var rem = 0
            val next = ArrayList<Int>(value.size)
            for (b in value) {
                val cur = (rem shl 8) or b
                val q = cur / 62
                rem = cur % 62
                // Leading zero quotients are left out, so the value shrinks and the loop ends.
                if (next.isNotEmpty() || q != 0) next.add(q)
            }
            sb.append(BASE62_CHARS[rem])
            value = next
        }
        val encoded = sb.reverse().toString()
        // The input is never truncated; a longer encoding is returned as is.
        return "0".repeat(maxOf(0, length - encoded.length)) + encoded
    }
}
