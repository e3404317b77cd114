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
}
