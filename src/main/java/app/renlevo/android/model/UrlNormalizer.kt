package app.renlevo.android.model

import java.net.URI
import java.util.Locale

object UrlNormalizer {
    private val iconRels = listOf(
        "apple-touch-icon",
        "apple-touch-icon-precomposed",
        "icon",
        "shortcut icon"
    )
    private val linkRegex = Regex("<link\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val sizeRegex = Regex("[+-]?[0-9]+")

    fun fallbackIconUrls(pageUrl: String?): List<String> {
        val base = normalizeBaseUrl(pageUrl) ?: return emptyList()
        return listOf(
            "$base/apple-touch-icon.png",
            "$base/apple-touch-icon-precomposed.png",
            "$base/favicon.ico"
        )
    }

    fun normalizeBaseUrl(pageUrl: String?): String? {
        val trimmed = pageUrl?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // Input without a scheme is treated as https.
        val withScheme = if (trimmed.contains("://")) trimmed else "https://$trimmed"
        val scheme = withScheme.substringBefore("://").lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return null
        val hostPart = withScheme.substringAfter("://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
        // A host without a dot, such as "localhost", is rejected. The check runs before user-info
        // is stripped.
        if (hostPart.isBlank() || !hostPart.contains('.')) return null
        // Drop any user-info before the host.
        val authority = hostPart.substringAfterLast('@')
        if (authority.isBlank()) return null
        return "$scheme://$authority"
    }

    fun normalizeUrlWithPath(pageUrl: String?): String? {
        val baseUrl = normalizeBaseUrl(pageUrl) ?: return null
        // normalizeBaseUrl returned non-null, so pageUrl was non-blank and cannot be null here.
        val trimmed = pageUrl!!.trim()
        val withScheme = if (trimmed.contains("://")) trimmed else "https://$trimmed"
        val remainder = withScheme.substringAfter("://")
        val pathIndex = remainder.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val pathPart = if (pathIndex < 0) "" else remainder.substring(pathIndex)
        return baseUrl + pathPart
    }

    fun findIconUrl(html: String, pageUrl: String?): String? {
        val base = normalizeUrlWithPath(pageUrl) ?: return null
        return findBestIconUrl(html, base) ?: resolveUrl(base, "/favicon.ico")
    }

    fun findBestIconUrl(html: String, baseUrl: String): String? {
        var bestUrl: String? = null
        var bestScore = 0
        var bestRank = 0
        linkRegex.findAll(html).forEach { match ->
            val tag = match.value
            val rel = getAttribute("rel", tag)?.lowercase(Locale.ROOT) ?: return@forEach
            // Repeated spaces collapse, so "shortcut  icon" matches, but token order must equal an
            // iconRels entry exactly.
            val relTokens = rel.split(' ').filter { it.isNotEmpty() }.joinToString(" ")
            val rank = iconRels.indexOf(relTokens)
            if (rank < 0) return@forEach
            val href = getAttribute("href", tag)?.takeIf { it.isNotEmpty() } ?: return@forEach
            val type = getAttribute("type", tag)?.lowercase(Locale.ROOT).orEmpty()
            val sizes = getAttribute("sizes", tag)?.lowercase(Locale.ROOT).orEmpty()
            if ("svg" in type || href.lowercase(Locale.ROOT).endsWith(".svg") || "any" in sizes) return@forEach
            // Score is the largest dimension over all size tokens, e.g. "16x16 32x32" gives 32 and
            // "192x180" gives 192. With no parsable size, apple-touch icons count as 180 and
            // others as 0.
            val score = sizes.split(' ')
                .filter { it.isNotEmpty() }
                .mapNotNull { token ->
                    val parts = token.split('x').filter { it.isNotEmpty() }.mapNotNull(::parseSize)
                    if (parts.size == 2) maxOf(parts[0], parts[1]) else null
                }.maxOrNull() ?: if (relTokens.startsWith("apple-touch-icon")) 180 else 0
            val resolved = resolveUrl(baseUrl, href) ?: return@forEach
            // Prefer the larger icon; on a tie, the rel listed earlier in iconRels.
            if (bestUrl == null || bestScore < score || (bestScore == score && bestRank > rank)) {
                bestUrl = resolved
                bestScore = score
                bestRank = rank
            }
        }
        return bestUrl
    }

    private fun getAttribute(name: String, tag: String): String? {
        val match = Regex(
            """\b$name\s*=\s*(?:"([^"]*)"|'([^']*)')""",
            RegexOption.IGNORE_CASE
        ).find(tag) ?: return null
        // Only quoted values are read. An unquoted attribute counts as absent.
        return match.groups[1]?.value ?: match.groups[2]?.value
    }

    /**
     * The regex limits the value to ASCII digits with an optional sign. Out-of-range numbers yield
     * null.
     */
    private fun parseSize(value: String): Int? = if (sizeRegex.matches(value)) value.toIntOrNull() else null

    private fun resolveUrl(baseUrl: String, value: String): String? {
        return try {
            val base = URI(baseUrl).let { uri ->
                // A base without a path gets "/" so relative references resolve against the root.
                if (uri.rawPath.isNullOrEmpty()) {
                    val query = uri.rawQuery?.let { "?$it" } ?: ""
                    URI("${uri.scheme}://${uri.rawAuthority}/$query")
                } else {
                    uri
                }
            }
            // URI() rejects raw spaces, so they are escaped first. Other illegal characters throw,
            // and the reference is dropped.
            val resolved = base.resolve(URI(value.trim().replace(" ", "%20")))
            // Results with other schemes, such as data: or javascript:, are discarded.
            when (resolved.scheme?.lowercase(Locale.ROOT)) {
                "http", "https" -> resolved.toString()
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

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
        return "http://" + url.substring(url.indexOf("://") + 3)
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
