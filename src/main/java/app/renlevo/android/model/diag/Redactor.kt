package app.renlevo.android.model.diag

/**
 * Masks server addresses, user names and credentials in log text.
 * Pure functions = easily unit-testable.
 */
object Redactor {

    // Matches scheme + authority in a URL (e.g. http://host:port).
    private val urlPattern = Regex("""[a-zA-Z][a-zA-Z0-9+.-]*://[^\s/]+""")
    /**
     * Octets are not range-checked, so any four dot-separated groups of 1–3 digits match,
     * including a version string like 1.2.3.4.
     */
    private val ipPattern = Regex("""\b\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}\b""")

    // Query-param keys (compared lowercase) whose VALUES are masked. Subsonic auth params
    // u=, p=, t= and s= are included.
    private val sensitiveKeys: Set<String> = setOf(
        "u", "p", "t", "s", "password", "token", "apikey", "api_key",
        "access_token", "auth", "salt", "sessionkey", "session_key", "key",
    )
    /**
     * The value stops at &, whitespace, quotes, comma, semicolon or a closing bracket, so only the
     * value is replaced and the delimiters stay in place.
     */
    private val keyValuePattern = Regex("""([A-Za-z_][A-Za-z0-9_-]*)=([^&\s"',;)\]}]*)""")

    // Explicit auth headers, e.g. "Authorization: Bearer <token>" / "Basic <creds>".
    private val authPattern = Regex("""(?i)\b(bearer|basic)\s+[A-Za-z0-9._~+/=-]{8,}""")

    /** Replace every occurrence of each value (length ≥ 3), longest-first, ignoring case. */
    fun replaceValues(
        text: String,
        sensitiveValues: List<String>,
        replacement: String,
    ): String {
        var result = text
        // Values shorter than 3 characters are skipped so that short fragments are not masked
        // everywhere. Longest-first ordering replaces "host:4533" whole before "host" can split
        // it.
        sensitiveValues
            .map { it.trim() }
            .filter { it.length >= 3 }
            .sortedByDescending { it.length }
            .forEach { result = result.replace(it, replacement, ignoreCase = true) }
        return result
    }

    /**
     * Structured-aware pass: replaces URL scheme + authority and bare IPs
     * with "<server>".
     */
    fun maskServerAddresses(text: String): String {
        val withUrls = urlPattern.replace(text, "<server>")
        return ipPattern.replace(withUrls, "<server>")
    }

    /**
     * Mask secrets so they survive a log scrub. Two layers:
     *  1. Key-aware: any `name=value` whose NAME is a known-sensitive key has its VALUE
     *     masked (Subsonic u/p/t/s etc.).
     *  2. Header-auth: "Authorization: Bearer <token>" / "Basic <creds>" → "<removed>".
     * The header-auth layer runs first.
     */
    fun redactCredentials(text: String): String {
        // Needs at least 8 token characters. The scheme word keeps its original case, e.g. "bearer
        // abcdefgh1" becomes "bearer <removed>".
        val withAuth = authPattern.replace(text) { m -> "${m.groupValues[1]} <removed>" }
        return keyValuePattern.replace(withAuth) { m ->
            val key = m.groupValues[1]
            // An empty value such as "p=&" is left as is.
            if (key.lowercase() in sensitiveKeys && m.groupValues[2].isNotEmpty()) {
                "$key=<removed>"
            } else {
                m.value
            }
        }
    }

    /** Sanitize a log line: raw server/user values first, then URL/host and credentials (structured). */
    fun sanitize(text: String, serverUrl: String?, username: String?): String {
        // The URL as given, its host part without scheme and the URL without trailing slashes.
        val servers = mutableListOf<String>()
        serverUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { trimmed ->
            servers += trimmed
            servers += trimmed.substringAfter("://").trimEnd('/')
            servers += trimmed.trimEnd('/')
        }
        // Literal values go before the regex passes, because "<server>" from maskServerAddresses
        // would hide the URL text these need to match.
        var result = replaceValues(text, servers, "<server>")
        // A null or blank username adds nothing. "u=alice" becomes "u=<user>" here and then
        // "u=<removed>" in redactCredentials.
        result = replaceValues(result, listOfNotNull(username), "<user>")
        result = maskServerAddresses(result)
        return redactCredentials(result)
    }
}
