package app.renlevo.android.model

import java.net.URLDecoder

/**
 * Packs several list names into one merged name, and splits such a name back.
 *
 * Encoding: `nbmerged:` + names joined by '~' — a character that does not
 * appear inside a segment because it is percent-encoded there. A name that
 * is exactly `nbmerged:` is not a merge (`split` returns `null`).
 */
object MergedNames {

    private val SEPARATOR: Char = '~'

    /** Builds the packed name, or `null` if there are fewer than two non-empty names. */
    fun merge(names: List<String>): String? {
        // Empty names are dropped before counting, so ["a", ""] yields null, not a one-name merge.
        val segments = names.filter { it.isNotEmpty() }
        if (segments.size < 2) return null
        // Each segment is escaped, so a '~' inside a name cannot split it, e.g. ["a b", "c"] gives
        // "nbmerged:a%20b~c".
        return PREFIX + segments.joinToString(SEPARATOR.toString()) { encodeSegment(it) }
    }

    /** Splits a packed name into its names; `null` if it is not a merge. */
    fun split(name: String): List<String>? {
        if (!name.startsWith(PREFIX)) return null
        val body = name.removePrefix(PREFIX)
        // Rejects the bare prefix, which would otherwise split into nothing.
        if (body.isEmpty()) return null
        // Empty segments, such as from "~~", are dropped after decoding.
        val segments = body.split(SEPARATOR).map { percentDecode(it) }.filter { it.isNotEmpty() }
        // A single remaining name is not a merge.
        return if (segments.size > 1) segments else null
    }

    /** Whether [name] is a merged name. */
    fun isMerged(name: String): Boolean = split(name) != null

    /** The names that make up the item, whether it is merged or simple. */
    fun splitOrSelf(name: String): List<String> = split(name) ?: listOf(name)

    private const val PREFIX = "nbmerged:"

    /** ASCII letters, digits, '-', '.' and '_' stay; every other UTF-8 byte becomes %XX. */
    private fun percentEncode(segment: String): String {
        val sb = StringBuilder()
        for (b in segment.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt().toChar()
            // The b >= 0 check keeps only ASCII, so non-ASCII letters are escaped byte by byte.
            if (b >= 0 && (c.isLetterOrDigit() || c == '-' || c == '.' || c == '_')) {
                sb.append(c)
            } else {
                // Masking gives the unsigned byte, e.g. "é" becomes "%C3%A9".
                sb.append('%').append("%02X".format(b.toInt() and 0xFF))
            }
        }
        return sb.toString()
    }

    private fun encodeSegment(s: String): CharSequence = percentEncode(s)

    /** Percent-decodes a segment; if decoding fails the segment is returned unchanged. */
    private fun percentDecode(segment: String): String {
        return try {
            // URLDecoder treats "+" as space; we escape it to %2B to preserve it literally.
            URLDecoder.decode(segment.replace("+", "%2B"), Charsets.UTF_8)
        } catch (e: Throwable) {
            segment
        }
    }
}
