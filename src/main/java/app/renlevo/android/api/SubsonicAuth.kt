package app.renlevo.android.api

import app.renlevo.android.model.PasswordCodec
import app.renlevo.android.model.ServerConfig
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Subsonic REST authentication: building auth query parameters (token/salt,
 * legacy password, or API key) and rewriting request URLs to re-authenticate
 * against the right credential for the server being called.
 *
 * A client may either send an `enc:`-hex password or a `t` (token from
 * `password` and `salt`) / `s` (salt) pair, or an API key.
 */
object SubsonicAuth {
    /**
     * Query parameters managed by [rewriteUrl]; every other query parameter is
     * preserved unchanged when the URL is rewritten for a different credential.
     */
    val RESERVED_PARAMS: Set<String> = setOf("u", "t", "s", "p", "apiKey")

    /**
     * Builds the auth params for a credential mode.
     * - API key: `apiKey`, the key taken from the stored password.
     * - Password: `u` plus `p` (`enc:`-hex).
     * - Token + salt: `u`, `t` (token from password and salt) and `s` (salt).
     */
    fun buildAuthParams(
        config: ServerConfig,
        credentialType: CredentialType,
        salt: String,
        token: String = TokenUtils.md5(config.password, salt),
    ): List<Pair<String, String>> = when (credentialType) {
        // If no key can be extracted, an empty `apiKey` is sent.
        CredentialType.API_KEY -> listOf(
            "apiKey" to (PasswordCodec.extractApiKey(config.password) ?: ""),
        )
        CredentialType.PASSWORD -> listOf(
            "u" to config.username,
            "p" to encodeHexPassword(config.password),
        )
        // Callers may pass a precomputed token; otherwise it is derived from config.password and
        // [salt].
        CredentialType.TOKEN_SALT -> listOf(
            "u" to config.username,
            "t" to token,
            "s" to salt,
        )
    }

    /** The Subsonic `t` token for [password] and [salt]. */
    fun makeToken(password: String, salt: String): String = TokenUtils.md5(password, salt)

    /**
     * Hex-encodes the UTF-8 password with the `enc:` prefix, the form sent in
     * the `p` parameter.
     */
    fun encodeHexPassword(password: String): String =
        "enc:" + password.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it) }

    /**
     * Picks the credential to use for a given server: a password that holds an
     * API key forces API-key auth; otherwise the persisted per-server mode
     * (token-salt by default).
     */
    fun resolveAuthMode(
        config: ServerConfig,
        baseUrl: String,
        serverSettings: ServerSettings,
    ): CredentialType {
        // An API key in the password overrides any persisted per-server mode.
        if (PasswordCodec.isApiKey(config.password)) return CredentialType.API_KEY
        return serverSettings.getAuthMode(baseUrl, config.username)
    }

    /** True when the URL already carries a token-salt pair we can re-authenticate. */
    fun hasTokenAuth(url: HttpUrl): Boolean =
        url.queryParameter("t") != null && url.queryParameter("s") != null

    /**
     * Rewrites a Subsonic request URL to authenticate with the resolved credential,
     * preserving every non-reserved query parameter and reusing the request's
     * existing salt (or a fresh random one). Returns null for a URL that is
     * not one of the configured server URLs (so credentials are never sent
     * elsewhere) or that is signed for another user.
     */
    fun rewriteUrl(
        url: HttpUrl,
        config: ServerConfig,
        serverSettings: ServerSettings,
    ): HttpUrl? {
        // Normalising strips `/rest/<endpoint>` and the query, so the request URL compares equal
        // to its server's base URL.
        val candidateBase = ServerSettings.normalizeUrl(url.toString())
        val allowedBases = listOfNotNull(config.baseUrl, config.localUrl)
            .mapNotNull { ServerSettings.normalizeUrl(it) }
        if (candidateBase == null || candidateBase !in allowedBases) return null

        // Never rewrite a URL signed for a different user.
        val requestUser = url.queryParameter("u")
        // A request without `u` is accepted and gets the configured user.
        if (requestUser != null && requestUser != config.username) return null

        // The full request URL normalises to the same key as the base URL, so the stored mode
        // applies.
        val credentialType = resolveAuthMode(config, url.toString(), serverSettings)

        // Preserve every non-reserved query parameter verbatim.
        val preserved = (0 until url.querySize)
            .map { url.queryParameterName(it) to url.queryParameterValue(it) }
            .filter { it.first !in RESERVED_PARAMS }

        // The query is cleared first, so auth params always come before the preserved params in
        // the rebuilt URL.
        val builder = url.newBuilder().query(null)
        // The salt is only used in token-salt mode; password and API-key modes ignore it.
        val salt = url.queryParameter("s") ?: TokenUtils.randomToken()
        for ((key, value) in buildAuthParams(config, credentialType, salt)) {
            builder.addQueryParameter(key, value)
        }
        for ((key, value) in preserved) builder.addQueryParameter(key, value)
        return builder.build()
    }

    /** Builds a `…/rest/<endpoint>` URL with the standard Subsonic query params. */
    fun buildRestUrl(url: String, endpoint: String, settings: ServerSettings = ServerSettings.default): HttpUrl? {
        // No auth params are added here. `v` falls back to "1.16.1" when no version is stored for
        // [url].
        return url.toHttpUrlOrNull()?.newBuilder()
            ?.addPathSegment("rest")
            ?.addPathSegment(endpoint)
            ?.addQueryParameter("v", settings.getServerVersion(url) ?: "1.16.1")
            ?.addQueryParameter("c", "RenleVo")
            ?.addQueryParameter("f", "json")
            ?.build()
    }
}
