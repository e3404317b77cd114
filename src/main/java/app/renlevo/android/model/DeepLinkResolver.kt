package app.renlevo.android.model

import java.net.URLDecoder
import java.util.Locale

/**
 * Resolves the `server` query parameter of `renlevo:` links against the saved servers.
 *
 * - `server`: name of a saved server to switch to first (optional).
 *
 * Pure logic, no Android dependencies.
 */
object DeepLinkResolver {

    /**
     * What to do with an incoming external link.
     */
    sealed interface LinkResult<out T> {
        /** Run the link against the current server with the `server` param removed. */
        data class Proceed(val link: String) : LinkResult<Nothing>

        /** Switch to [server] first, then run [then] (server param removed). */
        data class SwitchFirst<T>(val server: T, val then: String) : LinkResult<T>

        /** Refuse and do nothing: no single saved server matches. */
        data class Refuse(val refusal: Refusal) : LinkResult<Nothing>
    }

    /**
     * Why a link was refused; [describe] holds the user-facing text.
     */
    sealed interface Refusal {
        data class NoMatch(val value: String) : Refusal
        data class Ambiguous(val value: String) : Refusal

        fun describe(): String = when (this) {
            is NoMatch -> "No saved server matches “$value”."
            is Ambiguous -> "“$value” matches more than one saved server."
        }
    }

    /**
     * Decide what to do with [link] given the saved [servers]. Links that aren't
     * `renlevo:` links pass through unchanged.
     *
     * A rejection is [LinkResult.Refuse], never an exception.
     */
    fun <T> resolve(
        link: String,
        servers: List<T>,
        activeId: String?,
        activeName: String?,
        credentialsFor: (T) -> ServerConfig,
    ): LinkResult<T> {
        // Only renlevo: links are ours; everything else passes through untouched.
        if (!link.trim().startsWith("renlevo:", ignoreCase = true)) return LinkResult.Proceed(link)

        // Stripped once up front because every non-refusing outcome runs the link without its
        // `server` parameter.
        val stripped = removeServerParam(link)

        // No `server` param → nothing to resolve; run it on the current server.
        val requested = extractServer(link) ?: return LinkResult.Proceed(stripped)

        // Matching runs on the decoded value, in which a literal '+' is still '+'.
        var match = ServerMatcher.matchServer(requested, servers, activeId, activeName, credentialsFor)
        // A '+' may stand for a space in the server name; retry with spaces when nothing matched.
        if (match == ServerMatcher.ServerMatch.None && '+' in requested) {
            // Only tried after a plain miss, so a saved name that really contains '+' wins over
            // its spaced form.
            match = ServerMatcher.matchServer(requested.replace('+', ' '), servers, activeId, activeName, credentialsFor)
        }

        return when (match) {
            ServerMatcher.ServerMatch.Active        -> LinkResult.Proceed(stripped)
            is ServerMatcher.ServerMatch.Saved      -> LinkResult.SwitchFirst(match.server, stripped)
            // The refusal quotes the value as requested, with any '+' kept, not the spaced retry.
            ServerMatcher.ServerMatch.None          -> LinkResult.Refuse(Refusal.NoMatch(requested))
            is ServerMatcher.ServerMatch.Ambiguous  -> LinkResult.Refuse(Refusal.Ambiguous(requested))
        }
    }

    /**
     * Message for a server switch that failed; [description] is the reason, kept verbatim.
     */
    fun describeSwitchFailure(server: String, description: String): String =
        "Couldn't switch to $server: $description"

    /**
     * The trimmed value of the first `server` query parameter of [link], or null when
     * there is none or it is blank.
     */
    fun extractServer(link: String): String? {
        // Parameter names are percent-decoded and matched case-insensitively; the first `server`
        // wins and later ones are ignored.
        val item = parseQueryItems(link).firstOrNull { it.name.lowercase(Locale.ROOT) == "server" } ?: return null
        // A bare `server` with no '=' has a null value and counts as absent, the same as a blank
        // one.
        return item.value?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Return [link] with any `server` query parameter removed, preserving every
     * other parameter in its original order. Leaves the link as-is when there is
     * no query or no `server` parameter. When `server=` was the only parameter,
     * the `?` is dropped too.
     */
    fun removeServerParam(link: String): String {
        // Cut at the first '#' so a '?' or '&' inside the fragment is never taken as query; the
        // fragment is re-appended unchanged.
        val fragAt = link.indexOf('#')                       // split the fragment off first
        val head = if (fragAt >= 0) link.substring(0, fragAt) else link
        val tail = if (fragAt >= 0) link.substring(fragAt) else ""
        val q = head.indexOf('?')
        if (q < 0) return link
        val base = head.substring(0, q)
        val items = head.substring(q + 1).split('&')
        // Empty segments are kept here so that the size check below counts only removed `server`
        // items. A name-only `server` item is removed too.
        val kept = items.filter { it.isEmpty() || decodePercent(it.substringBefore('=')).lowercase(Locale.ROOT) != "server" }
        // Returning the original keeps the link byte-for-byte when nothing was removed, empty
        // segments included.
        if (kept.size == items.size) return link             // nothing stripped
        // Example: `renlevo:play?server=Home&id=7#t` gives `renlevo:play?id=7#t`, and
        // `renlevo:play?server=Home` gives `renlevo:play`.
        val query = kept.filter { it.isNotEmpty() }.joinToString("&")
        return base + (if (query.isEmpty()) "" else "?$query") + tail
    }

    private data class QueryParam(val name: String, val value: String?)

    /** Split `scheme://host/path?query` query into percent-decoded parameters, in order. */
    private fun parseQueryItems(link: String): List<QueryParam> {
        /**
         * With no '?', the empty default makes the result an empty list.
         */
        val query = link.substringBefore('#').substringAfter('?', "")
        if (query.isEmpty()) return emptyList()
        return query.split('&').filter { it.isNotEmpty() }.map { item ->
            val eq = item.indexOf('=')
            if (eq < 0) QueryParam(decodePercent(item), null)
            else QueryParam(decodePercent(item.substring(0, eq)), decodePercent(item.substring(eq + 1)))
        }
    }

    private fun decodePercent(s: String): String {
        // Without '%' nothing is decoded, so '+' stays literal here as well.
        if ('%' !in s) return s
        // URLDecoder treats '+' as a space (form encoding), but a literal '+' in a
        // server name means '+'. Protect literal plus signs before decoding percent-escapes.
        val preserved = s.replace("+", "%2B")
        // A malformed escape such as a trailing "%" makes URLDecoder throw; the raw text is then
        // used undecoded.
        return runCatching { URLDecoder.decode(preserved, Charsets.UTF_8) }.getOrDefault(s)
    }
}
