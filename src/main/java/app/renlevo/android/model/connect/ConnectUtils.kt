/*
 * Checks and cleans guest input and derives server ids. sanitizeName repairs a name into at most
 * 64 UTF-8 bytes with no control or format characters. hashServerId hashes a normalized URL to
 * SHA-256 hex, and uniqueHashes applies it across a list.
 */
package app.renlevo.android.model.connect

import app.renlevo.android.model.json.JsonCodec
import app.renlevo.android.model.json.ShareLink
import app.renlevo.android.model.json.toHex
import java.security.MessageDigest
import java.text.BreakIterator

object ConnectUtils {
    fun isValidHello(bytes: ByteArray): Boolean {
        // Bytes that do not parse to an object give false before any field is read.
        val obj = JsonCodec.parseObject(bytes) ?: return false
        return JsonCodec.asLong(obj["v"]) == 2L && JsonCodec.asString(obj["type"]) == "guestHello"
    }

    fun isValidName(name: String): Boolean {
        val len = name.toByteArray(Charsets.UTF_8).size
        return len in 1..64 && !JsonCodec.containsControlCharacters(name)
    }

    fun sanitizeName(raw: String, fallback: String = "Guest"): String {
        val sb = StringBuilder()
        var index = 0
        while (index < raw.length) {
            val cp = Character.codePointAt(raw, index)
            val type = Character.getType(cp)
            if (type != Character.CONTROL.toInt() && type != Character.FORMAT.toInt()) {
                sb.appendCodePoint(cp)
            }
            index += Character.charCount(cp)
        }
        val trim = sb.toString().trim()
        val out = StringBuilder()
        var size = 0
        val it = BreakIterator.getCharacterInstance()
        it.setText(trim)
        var start = it.first()
        var end = it.next()
        // Append whole grapheme clusters while the UTF-8 size stays within 64 bytes.
        while (end != BreakIterator.DONE) {
            val piece = trim.substring(start, end)
            val n = piece.toByteArray(Charsets.UTF_8).size
            // Stops at the first cluster that would overflow, so with 63 bytes used a 4-byte emoji
            // is dropped and nothing after it is tried.
            if (size + n > 64) break
            out.append(piece)
            size += n
            start = end
            end = it.next()
        }
        // Comparing with raw ends the recursion: sanitizeName("") recurses on "Guest", which
        // cleans to "Guest", and a fallback equal to raw returns "Guest" directly.
        if (out.isEmpty()) return if (fallback == raw) "Guest" else sanitizeName(fallback)
        return out.toString()
    }

    fun hashServerId(url: String): String? {
        val canonical = ShareLink.normalizeUrl(url) ?: return null
        return MessageDigest.getInstance("SHA-256")
            .digest(("renlevo-connect-v2/server\n$canonical").toByteArray(Charsets.UTF_8))
            .toHex()
    }

    /**
     * Hashes before deduplicating, so URLs that normalize alike count once; invalid URLs are
     * skipped, first-occurrence order is kept and at most 8 are returned.
     */
    fun uniqueHashes(urls: List<String>): List<String> {
        val seen = HashSet<String>()
        return urls
            .mapNotNull { hashServerId(it) }
            .filter { seen.add(it) }
            .take(8)
    }
}
