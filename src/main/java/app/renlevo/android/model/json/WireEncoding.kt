package app.renlevo.android.model.json

import app.renlevo.android.model.RepeatMode
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64

fun RepeatMode.toWireName(): String = name.lowercase()

fun base64Encode(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

/**
 * Masking maps signed bytes to 0..255, so -1 becomes ff.
 */
fun toHex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }

// Decodes each `%xx` escape to one byte and reads the whole byte run as
// UTF-8; `+` is left as is. A dangling or non-hex escape gives null.
internal fun percentDecode(s: String): String? {
    if ('%' !in s) return s
    val out = ByteArrayOutputStream()
    var i = 0
    while (i < s.length) {
        val c = s[i]
        if (c == '%') {
            // Two characters must follow '%', so "a%4" gives null.
            if (i + 2 >= s.length) return null
            val value = s.substring(i + 1, i + 3).toIntOrNull(16) ?: return null
            out.write(value)
            i += 3
            continue
        }
        // Plain characters are re-encoded, so escapes and text decode as one UTF-8 run.
        val n = if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) 2 else 1
        out.write(s.substring(i, i + n).toByteArray(Charsets.UTF_8))
        i += n
    }
    return out.toString(Charsets.UTF_8.name())
}
