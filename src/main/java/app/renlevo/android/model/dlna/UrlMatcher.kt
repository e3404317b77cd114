/*
 * Holds queue and URL helpers that decide what a renderer should be sent and where it currently
 * is. urlsMatch compares URLs with progressively more lenient normalizations: trimming, removing
 * the scheme, percent-decoding, and XML-entity unescaping followed by percent-decoding. locate
 * uses it to classify the renderer's reported URI as the current track, the queued next one, or
 * something else. nextIndex and indexOfTrack compute queue positions under the repeat mode.
 */
package app.renlevo.android.model.dlna

import app.renlevo.android.model.RepeatMode
import java.io.ByteArrayOutputStream

object UrlMatcher {
    /**
     * An empty queue or an out-of-range index gives null. For example, index 4 of 5 gives null
     * with no repeat and 0 with ALL, and ONE returns the same index.
     */
    fun nextIndex(currentIndex: Int, queueSize: Int, repeatMode: RepeatMode): Int? {
        if (queueSize <= 0 || currentIndex !in 0 until queueSize) return null
        if (repeatMode == RepeatMode.ONE) return currentIndex
        val next = currentIndex + 1
        if (next < queueSize) return next
        return if (repeatMode == RepeatMode.ALL) 0 else null
    }

    enum class ChangeKind { NONE, SET, CLEAR }

    /**
     * The checks run in order: active transcoding or a false shouldRetryTranscode suppresses any
     * change before the URLs are compared, and a null desired URL after an earlier send means
     * CLEAR.
     */
    fun changeKind(desiredUrl: String?, lastSent: String?, isTranscoding: Boolean, shouldRetryTranscode: Boolean): ChangeKind = when {
        isTranscoding || !shouldRetryTranscode -> ChangeKind.NONE
        desiredUrl == null && lastSent == null -> ChangeKind.NONE
        desiredUrl == null -> ChangeKind.CLEAR
        lastSent == desiredUrl -> ChangeKind.NONE
        else -> ChangeKind.SET
    }

    fun urlsMatch(a: String, b: String): Boolean {
        val ta = a.trim()
        val tb = b.trim()
        if (ta == tb) return true
        fun stripScheme(u: String) = u.indexOf("://").let { if (it > 0 && u.take(it).all { c -> c.isLetterOrDigit() || c == '+' || c == '-' || c == '.' }) u.substring(it + 3) else u }
        val sa = stripScheme(ta)
        val sb = stripScheme(tb)
        if (sa == sb) return true

        fun percentDecode(s: String): String? {
            if ('%' !in s) return s
            val out = ByteArrayOutputStream()
            var i = 0
            while (i < s.length) {
                val c = s[i]
                if (c == '%') {
                    // A '%' without two following characters, or followed by non-hex digits, makes
                    // the whole decode return null.
                    if (i + 2 >= s.length) return null
                    val hex = s.substring(i + 1, i + 3).toIntOrNull(16) ?: return null
                    out.write(hex)
                    i += 3
                } else {
                    // Plain characters are re-encoded as UTF-8 with surrogate pairs kept together,
                    // so raw and %-escaped multibyte text decode to the same bytes.
                    val n = if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) 2 else 1
                    out.write(s.substring(i, i + n).toByteArray(Charsets.UTF_8))
                    i += n
                }
            }
            return out.toString(Charsets.UTF_8.name())
        }
        val da = percentDecode(sa)
        val db = percentDecode(sb)
        if (da != null && db != null && da == db) return true
        // Unescapes XML entities repeatedly (at most 4 passes) to undo multiple escaping
        fun decodeEntities(s: String): String {
            var cur = s
            repeat(4) {
                if ('&' !in cur) return cur
                val unescaped = SoapCodec.unescapeXml(cur)
                if (unescaped == cur) return cur
                cur = unescaped
            }
            return cur
        }
        val ea = decodeEntities(sa)
        val eb = decodeEntities(sb)
        // If neither string contained entities to unescape, the remaining checks would repeat
        // earlier ones, so the URLs count as different.
        if (ea == sa && eb == sb) return false
        if (ea == eb) return true
        // This covers mixed escaping. For example, "a%20b&amp;c" and "a b%26c" both reach "a b&c"
        // only after entity unescaping and then percent-decoding.
        val ea2 = percentDecode(ea)
        val eb2 = percentDecode(eb)
        return ea2 != null && eb2 != null && ea2 == eb2
    }

    enum class TrackLocation { ON_CURRENT, ON_NEXT, ELSEWHERE }

    fun locate(currentUri: String?, actualUri: String?, nextUri: String?): TrackLocation {
        val current = (currentUri ?: "").trim()
        // An empty or missing current URI, or an unknown actual URI, is reported as ON_CURRENT.
        if (current.isEmpty()) return TrackLocation.ON_CURRENT
        if (actualUri == null) return TrackLocation.ON_CURRENT
        if (urlsMatch(current, actualUri)) return TrackLocation.ON_CURRENT
        // This case arises when the current URI is the one queued as next, while the renderer
        // reports a different URI, meaning it has not yet advanced.
        if (nextUri != null && !urlsMatch(nextUri, actualUri) && urlsMatch(current, nextUri)) return TrackLocation.ON_NEXT
        return TrackLocation.ELSEWHERE
    }

    fun indexOfTrack(targetUri: String, urls: List<String>, currentIndex: Int, repeatMode: RepeatMode): Int? {
        val preferred = nextIndex(currentIndex, urls.size, repeatMode)
        // The expected successor is checked first, so a URL that appears twice resolves to the
        // upcoming position rather than its first occurrence; both checks use exact string
        // equality, not urlsMatch.
        if (preferred != null && urls[preferred] == targetUri) return preferred
        val fallback = urls.indexOf(targetUri)
        if (fallback >= 0) return fallback
        return null
    }
}
