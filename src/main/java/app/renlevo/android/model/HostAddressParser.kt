package app.renlevo.android.model

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Reads the host part of a server address, and decides which of a server's custom headers go
 * with a request: only requests to that server's own host and port carry them.
 */
object HostAddressParser {
    /** Scheme, host (lowercase) and port of an address; IPv6 hosts are kept in brackets. */
    data class HostAddress(val scheme: String, val host: String, val port: Int) {
        companion object {
            /** Null for text that is no http(s) address; a bare host gets http://. */
            fun parseAddress(address: String): HostAddress? {
                val trimmed = address.trim()
                if (trimmed.isEmpty()) return null
                val withScheme = if ("://" in trimmed) trimmed else "http://$trimmed"
                val url = withScheme.toHttpUrlOrNull() ?: return null
                val host = url.host.lowercase().let { if (':' in it) "[$it]" else it }
                return HostAddress(url.scheme, host, url.port)
            }
        }
    }

    /**
     * The custom headers to send with a request to [requestUrl], or null when the request goes to
     * another host or port than [baseUrl], or no header is usable. Header names must be tokens
     * and values one line, so a header can never break the request.
     */
    fun sanitizeHeaders(requestUrl: String, baseUrl: String, customHeaders: Map<String, String>): Map<String, String>? {
        if (customHeaders.isEmpty()) return null
        val target = HostAddress.parseAddress(requestUrl) ?: return null
        val server = HostAddress.parseAddress(baseUrl) ?: return null
        if (target.host != server.host || target.port != server.port) return null
        val usable = customHeaders
            .mapKeys { it.key.trim() }
            .filter { (name, value) -> name.isNotEmpty() && name.all(::isTokenChar) && value.none { it == '\r' || it == '\n' } }
            .mapValues { it.value.trim() }
        return usable.ifEmpty { null }
    }

    private fun isTokenChar(c: Char): Boolean = c.code in 33..126 && c !in "()<>@,;:\\\"/[]?={}"
}
