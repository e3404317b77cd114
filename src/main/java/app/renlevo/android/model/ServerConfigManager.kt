/*
 * Decides how switching to another account proceeds. validateAndSave rejects bad input in a fixed
 * order and normalizes the URL. It then either hands a new account on the same server to
 * authenticate, or saves and re-checks a stored profile. When a profile is stored,
 * createServerConfig builds it by merging the new input over any existing profile. All storage and
 * network work comes through the passed-in functions, so the object keeps no state.
 */
package app.renlevo.android.model

/**
 * 账号配置的编排逻辑：读取、校验与保存均由 [loadConfigs]/[saveConfig]/[verifySaved]/[authenticate] 作为参数注入。
 * 同一服务器上尚无档案的新账号直接交给 [authenticate]；已有档案或服务器不同时，先确认当前账号已保存，
 * 再保存并校验新档。
 */
object ServerConfigManager {
    val instance: ServerConfigManager get() = this

    class ClientCertificate(val pkcs12Base64: String, val passphrase: String)

    fun createServerConfig(
        url: String,
        username: String,
        password: String,
        headers: Map<String, String>,
        cert: ClientCertificate?,
        config: ServerConfig?,
    ): ServerConfig {
        /**
         * If filtering leaves no headers, the existing profile's headers are kept; otherwise the
         * new ones fully replace them.
         */
        val customHeaders = UrlNormalizer.filterHeaders(headers)
            .ifEmpty { config?.customHeaders ?: emptyMap() }
        return ServerConfig(
            baseUrl = config?.baseUrl ?: url,
            username = username,
            password = password,
            localUrl = config?.localUrl,
            customHeaders = customHeaders,
            clientCertificate = cert?.pkcs12Base64 ?: config?.clientCertificate,
            clientCertificatePassword = cert?.passphrase ?: config?.clientCertificatePassword,
        )
    }

    suspend fun validateAndSave(
        config: ServerConfig?,
        url: String,
        username: String,
        password: String,
        headers: Map<String, String> = emptyMap(),
        cert: ClientCertificate? = null,
        loadConfigs: suspend () -> List<ServerConfig>,
        verifySaved: suspend (ServerConfig) -> Boolean,
        saveConfig: suspend (ServerConfig) -> Result<ServerConfig>,
        authenticate: suspend (String, String) -> Result<ServerConfig>,
        commit: suspend () -> Unit = {},
    ): Result<ServerConfig> {
        // Checks run in order, so a missing pairing is reported before any username, password or
        // URL problem.
        val current = config ?: return failureResult(
            ServerAccountSwitcher.PairingError.NOT_PAIRED,
        )
        val targetUsername = username.trim()
        if (targetUsername.isEmpty()) {
            return failureResult(ServerAccountSwitcher.PairingError.MISSING_USERNAME)
        }
        if (password.isEmpty()) {
            return failureResult(ServerAccountSwitcher.PairingError.MISSING_PASSWORD)
        }
        val normalizedUrl = UrlNormalizer.normalizeUrl(url.trim())?.trimEnd('/')
            ?: return failureResult(ServerAccountSwitcher.PairingError.INVALID_URL)

        // The set holds the canonical form of the normalized URL, plus its downgraded form when
        // one exists. A profile stored under either form then counts as the same server.
        val targetUrls = setOfNotNull(normalizedUrl, UrlNormalizer.downgradeForLocalHost(normalizedUrl))
            .map(UrlNormalizer::canonicalUrl)
            .toSet()
        val currentCanonical = UrlNormalizer.canonicalUrl(current.baseUrl)
        val sameServer = currentCanonical in targetUrls
        if (sameServer && targetUsername == current.username) {
            return failureResult(ServerAccountSwitcher.PairingError.SAME_ACCOUNT)
        }

        val existing = loadConfigs().firstOrNull { profile ->
            profile.username == targetUsername &&
                UrlNormalizer.canonicalUrl(profile.baseUrl) in targetUrls
        }

        if (existing != null || !sameServer) {
            // The current account must have a non-empty password and pass verifySaved; an
            // exception thrown by verifySaved counts as not saved.
            if (!(current.password.isNotEmpty() && runCatching { verifySaved(current) }.getOrDefault(false))) {
                return failureResult(ServerAccountSwitcher.PairingError.CURRENT_NOT_SAVED)
            }
            val credential = createServerConfig(
                url = normalizedUrl,
                username = targetUsername,
                password = password,
                headers = headers,
                cert = cert,
                config = existing,
            )
            // A save failure is returned unchanged rather than mapped to a pairing error.
            val saved = saveConfig(credential).getOrElse { return Result.failure(it) }
            if (!runCatching { verifySaved(saved) }.getOrDefault(false)) {
                return failureResult(ServerAccountSwitcher.PairingError.NO_STORED_PASSWORD)
            }
            // commit runs only once the new profile has been saved and verified.
            commit()
            return Result.success(saved)
        }
        // Reached only for a different username on the same server with no stored profile.
        return authenticate(targetUsername, password)
    }

    fun keepIfSameServer(
        config: ServerConfig,
        other: ServerConfig?,
        url: String?,
    ): String? = if (url != null && other != null && UrlNormalizer.sameEndpoint(config.baseUrl, other.baseUrl)) {
        url
    } else {
        null
    }

    private fun failureResult(error: ServerAccountSwitcher.PairingError): Result<ServerConfig> = Result.failure(
        ServerAccountSwitcher.PairingException(error),
    )
}
