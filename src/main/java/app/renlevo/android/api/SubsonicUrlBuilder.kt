/*
 * Builds authenticated Subsonic REST URLs for one server config, aimed at overrideUrl when given
 * and at config.baseUrl otherwise. Auth mode and API version are read from the ServerSettings
 * store on each call, so a password-auth mark or a stored version applies to the next URL built.
 */
package app.renlevo.android.api

import app.renlevo.android.model.ServerConfig
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class SubsonicUrlBuilder(
    private val config: ServerConfig,
    private val overrideUrl: String?,
    private val store: ServerSettings,
) {

    /**
     * Salt and token are made once per builder, so every URL it builds carries the same pair.
     */
    private val salt = TokenUtils.randomToken()
    private val token = SubsonicAuth.makeToken(config.password, salt)
    init {
        store.addAliases(listOf(config.baseUrl, config.localUrl, overrideUrl), config.baseUrl)
    }

    fun authMode(): CredentialType = SubsonicAuth.resolveAuthMode(config, overrideUrl ?: config.baseUrl, store)

    fun saveUsername() {
        // API-key servers are never marked for password auth.
        if (authMode() == CredentialType.API_KEY) return
        store.markPasswordAuth(overrideUrl ?: config.baseUrl, config.username)
    }

    fun apiVersion(): String =
        store.getServerVersion(overrideUrl ?: config.baseUrl) ?: "1.16.1"

    fun setApiVersion(version: String) {
        store.setServerVersion(version, overrideUrl ?: config.baseUrl)
    }

    fun buildUrl(
        method: String,
        extraParamsMap: Map<String, String> = emptyMap(),
        extraParams: List<Pair<String, String>> = emptyList(),
        client: String = "RenleVo",
        apiVersion: String? = null,
    ): HttpUrl {
        val base = overrideUrl ?: config.baseUrl
        val httpUrl = base.toHttpUrlOrNull()
            ?: throw SubsonicException.InvalidUrlException(base)

        val builder = httpUrl.newBuilder()
            .addPathSegment("rest")
            .addPathSegment(method)

        SubsonicAuth.buildAuthParams(config, authMode(), salt, token)
            .forEach { (key, value) -> builder.addQueryParameter(key, value) }

        builder
            .addQueryParameter("v", apiVersion ?: this.apiVersion())
            .addQueryParameter("c", client)
            .addQueryParameter("f", "json")

        for ((key, value) in extraParamsMap) {
            builder.addQueryParameter(key, value)
        }
        for ((key, value) in extraParams) {
            builder.addQueryParameter(key, value)
        }

        return builder.build()
    }

    companion object
}
