package app.renlevo.desktop

import app.renlevo.android.api.BasicAuthInterceptor
import app.renlevo.android.api.ClientCertificateKeyManager
import app.renlevo.android.api.HeaderInterceptor
import app.renlevo.android.api.ServerFallbackInterceptor
import app.renlevo.android.api.TrustManagerLoader
import app.renlevo.android.api.UserAgentInterceptor
import app.renlevo.android.model.ServerConfig
import okhttp3.OkHttpClient

/**
 * Builds [OkHttpClient.Builder]s that use the shared client-certificate key manager and the
 * interceptor chain: HeaderInterceptor, BasicAuthInterceptor, UserAgentInterceptor,
 * ServerFallbackInterceptor.
 */
object ApiClientFactory {
    /**
     * Built once and shared by every builder this object creates; it gets its server config
     * through ArtworkCache.
     */
    internal val client = ClientCertificateKeyManager(::loadServerConfig)

    /** [configProvider] defaults to the server config provided by [ArtworkCache]. */
    fun createHttpClientBuilder(
        configProvider: () -> ServerConfig? = ::loadServerConfigFallback,
    ): OkHttpClient.Builder = TrustManagerLoader.applyTlsConfig(OkHttpClient.Builder(), keyManager = client)
        .addInterceptor(HeaderInterceptor(configProvider))
        .addInterceptor(BasicAuthInterceptor())
        .addInterceptor(UserAgentInterceptor())
        .addInterceptor(ServerFallbackInterceptor(configProvider))

    private fun loadServerConfig() = ArtworkCache.serverConfigProvider()

    /**
     * Reads the same source as loadServerConfig and serves as the default provider for
     * createHttpClientBuilder.
     */
    private fun loadServerConfigFallback() = ArtworkCache.serverConfigProvider()
}
