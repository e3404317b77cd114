package app.renlevo.android.model

import java.net.URI

object UrlNormalizer {
    /**
     * Entries are compared after trim and lowercase in filterHeaders, so header-name case does not
     * matter.
     */
    private val HOP_BY_HOP_HEADERS = setOf(
        "content-length", "host", "connection",
        "transfer-encoding", "upgrade", "expect", "proxy-authorization",
    )

    /**
     * Normalises a user-typed URL: an explicit scheme is kept as typed;
     * otherwise `https://` is prepended, or `http://` when the host is a
     * private-network name.
     * Returns null when it can't be parsed or isn't HTTP(S) (e.g. a
     * `javascript:`/`file:` scheme) — callers treat `null` as a rejection.
     */
    fun normalizeUrl(url: String): String? {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return null
        // "://" anywhere counts as an explicit scheme. The input is then returned exactly as
        // typed, including its scheme case.
        val explicitScheme = trimmed.contains("://")
        // The https form is parsed only to validate the host. The scheme actually used is chosen
        // below.
        val toParse = if (explicitScheme) trimmed else "https://$trimmed"
        // URI(...) throws for malformed URLs such as "example .com"; treat that as a rejection.
        val uri = runCatching { URI(toParse) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        val host = uri.host
        if (host.isNullOrEmpty()) return null
        if (explicitScheme) return trimmed
        val scheme2 = if (isPrivateHost(host)) "http" else "https"
        return "$scheme2://${trimmed.removePrefix("/")}"
    }

    /**
     * Canonical form of an endpoint URL for same-endpoint comparison:
     * normalises the scheme, then strips trailing slashes and lowercases.
     * Path/port are preserved: a different port or path is a different endpoint.
     */
    fun canonicalUrl(url: String): String {
        val normalized = normalizeUrl(url) ?: url
        return normalized.trimEnd('/').lowercase()
    }

    /** True when two endpoint URLs resolve to the same canonical endpoint. */
    fun sameEndpoint(a: String?, b: String?): Boolean {
        if (a == null || b == null) return false
        return canonicalUrl(a) == canonicalUrl(b)
    }

    /**
     * If [url] is an `https://` URL pointing at a local/private host, rewrites
     * it to `http://`. Returns null for public hosts or when no downgrade is needed.
     */
    fun downgradeForLocalHost(url: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "https") return null
        val host = uri.host
        if (host.isNullOrEmpty()) return null
        if (!isPrivateHost(host)) return null
        return "http://" + url.removePrefix("https://")
    }

    /**
     * Drops entries with a blank key or value and hop-by-hop / transport-managed
     * headers, and trims the remaining keys.
     */
    fun filterHeaders(headers: Map<String, String>): Map<String, String> =
        headers
            .filterKeys { it.isNotBlank() }
            .filterValues { it.isNotBlank() }
            .filterKeys { it.trim().lowercase() !in HOP_BY_HOP_HEADERS }
            .mapKeys { it.key.trim() }

    /**
     * True for hosts that can stay on plain HTTP: `localhost`, common LAN
     * suffixes (.local .lan .home .internal .intranet .private .home.arpa
     * .localhost), and IPv4 literals in private (10, 172.16/12, 192.168),
     * loopback, link-local and CGNAT ranges. A public FQDN is false.
     */
    fun isPrivateHost(host: String): Boolean {
        val h = host.lowercase()
        if (h == "localhost") return true
        val privateSuffixes = listOf(".local", ".lan", ".home", ".internal", ".intranet", ".private", ".home.arpa", ".localhost")
        // Any host ending in one of these suffixes counts, so "media.home" is private.
        if (privateSuffixes.any { h.endsWith(it) }) return true
        // IPv4 literal?
        val parts = h.split(".")
        if (parts.size == 4) {
            // Non-numeric parts are dropped, so the size check rejects hosts like "10.a.b.c".
            val octets = parts.mapNotNull { it.toIntOrNull() }
            if (octets.size == 4 && octets.all { it in 0..255 }) {
                val first = octets[0]
                when {
                    first == 10 -> return true
                    // Covers 172.16 through 172.31, the /12 block.
                    first == 172 && octets[1] in 16..31 -> return true
                    first == 192 && octets[1] == 168 -> return true
                    first == 169 && octets[1] == 254 -> return true
                    first == 127 -> return true
                    first == 100 && octets[1] in 64..127 -> return true // CGNAT 100.64.0.0/10
                }
            }
        }
        // IPv6 literals, public IPv4 addresses and unlisted names all end here.
        return false
    }
}
