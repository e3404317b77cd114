package app.renlevo.android.model

import java.net.URI

/**
 * A ListenBrainz server to talk to, identified by its API root. The default is the public
 * `https://api.listenbrainz.org`; any other well-formed http(s) root is accepted as a custom
 * instance. Labs endpoints are only known for the public instance.
 */
@JvmInline
value class ListenBrainzInstance private constructor(val apiRoot: String) {

    /** True for any instance other than the public one. */
    val isCustom: Boolean
        get() = apiRoot != "https://api.listenbrainz.org"

    /** The labs API root, or null for a custom instance. */
    val labsRoot: String?
        get() = if (isCustom) null else "https://labs.api.listenbrainz.org"

    companion object {
        /** The public instance. */
        val DEFAULT = ListenBrainzInstance("https://api.listenbrainz.org")

        /**
         * Parses user input into an instance: trims it, adds `https://` when no scheme is given,
         * rejects schemes other than http(s) and inputs without a host, and drops trailing
         * slashes. Null when the input is blank or invalid.
         */
        fun normalize(raw: String?): ListenBrainzInstance? {
            val trimmed = raw?.trim().orEmpty()
            if (trimmed.isEmpty()) return null
            val withScheme = when {
                trimmed.startsWith("http://", ignoreCase = true) -> trimmed
                trimmed.startsWith("https://", ignoreCase = true) -> trimmed
                trimmed.contains("://") -> return null
                else -> "https://$trimmed"
            }
            // A malformed URI throws; runCatching turns that into a null host, which is rejected
            // below.
            val host = runCatching { URI(withScheme).host }.getOrNull()
            if (host.isNullOrBlank()) return null
            return ListenBrainzInstance(withScheme.trimEnd('/'))
        }

        /** [normalize], falling back to [DEFAULT]. */
        fun normalizeOrDefault(raw: String?): ListenBrainzInstance = normalize(raw) ?: DEFAULT
    }
}
