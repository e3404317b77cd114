package app.renlevo.android.model.connect

import java.io.ByteArrayOutputStream

/** An invite carrying a code and an optional host id. */
class ListenTogetherInvite(val code: ListenTogetherCode, hostId: String?) {

    /**
     * Kept as given so toString shows it unchanged. Everything else reads the normalized hostId.
     */
    private val rawHostId: String? = hostId

    /** The host id, or null when it is absent or empty. */
    val hostId: String?
        get() = rawHostId?.takeIf { it.isNotEmpty() }

    /** The invite as the host page's QR code carries it: [toUrl]. */
    fun encode(): String = toUrl()

    /** The shareable `renlevo://listen-together?h=<hostId>&c=<code>` URL. */
    fun toUrl(): String {
        val params = buildList {
            hostId?.let { add("h=${encode(it)}") }
            add("c=${code.text}")
        }
        return "renlevo://listen-together?${params.joinToString("&")}"
    }

    /**
     * Compares the normalized hostId, so an empty host id and null are equal. hashCode uses the
     * same value to stay consistent.
     */
    override fun equals(other: Any?): Boolean =
        other is ListenTogetherInvite && other.code == code && other.hostId == hostId

    override fun hashCode(): Int = code.hashCode() * 31 + (hostId?.hashCode() ?: 0)

    override fun toString(): String = "ListenTogetherInvite(code=$code, hostId=$rawHostId)"

    companion object {
        /** True when [s] is a listen-together invite URL (scheme and host matched case-insensitively). */
        fun isInviteUrl(s: String): Boolean {
            val sep = s.indexOf("://")
            // A missing "://" (-1) or an empty scheme (0) is not an invite.
            if (sep <= 0) return false
            if (s.substring(0, sep).lowercase() != "renlevo") return false
            val rest = s.substring(sep + 3)
            // The host ends at the first '/', '?' or '#', or runs to the end of the string.
            val end = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
            return (if (end < 0) rest else rest.substring(0, end)).lowercase() == "listen-together"
        }

        /** Parse a listen-together invite URL **or** a bare code. Null if neither. */
        fun parse(s: String): ListenTogetherInvite? {
            val value = s.trim()
            val sep = value.indexOf("://")
            if (sep > 0 && value.substring(0, sep).lowercase() == "renlevo") {
                // A renlevo URL with another host gives null. It never falls through to bare-code
                // parsing.
                if (!isInviteUrl(value)) return null
                // Without '?' the query is empty, so "c" is missing and the result is null.
                val query = value.substringAfter('?', "").substringBefore('#')
                val params = query.split('&').filter { it.isNotEmpty() }
                    .map { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
                // When a key repeats, the first occurrence wins.
                val codeText = params.firstOrNull { it.first == "c" }?.second ?: return null
                val code = ListenTogetherCode.parse(codeText) ?: return null
                val host = params.firstOrNull { it.first == "h" }?.second?.takeIf { it.isNotEmpty() }
                return ListenTogetherInvite(code, host)
            }
            // Bare code: no host id.
            return ListenTogetherCode.parse(value)?.let { ListenTogetherInvite(it, null) }
        }

        /** Percent-encodes every UTF-8 byte that is not an ASCII letter, digit or allowed symbol. */
        private fun encode(s: String): String = buildString {
            for (b in s.toByteArray(Charsets.UTF_8)) {
                // Masks the signed byte to 0..255. For example, 'é' is bytes C3 A9, giving
                // "%C3%A9".
                val c = b.toInt() and 0xFF
                val ch = c.toChar()
                if (c < 128 && (ch.isLetterOrDigit() || ch in "-._~!$'()*+,;:@/?")) append(ch) else append("%%%02X".format(c))
            }
        }

        private fun decode(s: String): String {
            if ('%' !in s) return s
            val out = ByteArrayOutputStream()
            var i = 0
            while (i < s.length) {
                val ch = s[i]
                // An escape needs both hex digits present, so a trailing "%" or "%4" is kept
                // literally.
                if (ch == '%' && i + 2 < s.length) {
                    val hex = s.substring(i + 1, i + 3).toIntOrNull(16)
                    if (hex != null) {
                        out.write(hex)
                        i += 3
                        continue
                    }
                }
                // Literal characters go back into UTF-8 bytes so they can mix with escaped bytes,
                // as in "caf%C3%A9".
                val n = if (ch.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) 2 else 1
                out.write(s.substring(i, i + n).toByteArray(Charsets.UTF_8))
                i += n
            }
            return out.toString(Charsets.UTF_8.name())
        }
    }
}
