package app.renlevo.android.api

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Client-certificate (mTLS) support.
 *
 * The certificate arrives base64-encoded, is a PKCS#12 bundle protected by a
 * password, and is offered to the server during the TLS handshake.
 */
object TlsConfigurator {

    /**
     * Builds the key managers from a PKCS#12 bundle.
     */
    fun loadKeyManagers(stream: InputStream, password: String): Array<KeyManager> {
        // The same password unlocks both the PKCS#12 store and the private key inside it.
        val ks = KeyStore.getInstance("PKCS12")
        ks.load(stream, password.toCharArray())
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, password.toCharArray())
        return kmf.keyManagers
    }

    /**
     * Any failure, including a wrong password or corrupt data, yields false; the stream is
     * consumed either way.
     */
    fun containsKeyEntry(stream: InputStream, password: String): Boolean {
        return try {
            val keyStore = KeyStore.getInstance("PKCS12")
            keyStore.load(stream, password.toCharArray())
            keyStore.aliases().toList().any { keyStore.isKeyEntry(it) }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Returns a new client with mTLS configured, or [client] unchanged when no
     * certificate is set. Any failure falls back to [client].
     */
    fun withClientCertificate(
        client: OkHttpClient,
        certificate: String?,
        password: String?,
    ): OkHttpClient {
        // Null or blank means no client certificate, so no new client is built.
        if (certificate.isNullOrBlank()) return client
        return try {
            // Invalid base64 throws here and falls through to returning the original client.
            val bytes = Base64.getDecoder().decode(certificate)
            // A null password is tried as the empty string.
            val keyManagers = loadKeyManagers(ByteArrayInputStream(bytes), password.orEmpty())
            // Reuse the client's existing trust manager so we only add the
            // client certificate, not change how server certificates are
            // verified.
            val trustManager = client.x509TrustManager ?: defaultTrustManager()
            val context = SSLContext.getInstance("TLS").apply {
                // A null SecureRandom makes the context use the default source.
                init(keyManagers, arrayOf(trustManager), null)
            }
            client.newBuilder()
                .sslSocketFactory(context.socketFactory, trustManager)
                .build()
        } catch (_: Throwable) {
            client
        }
    }

    fun defaultTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore initialises the factory with the platform's default trusted CAs.
        factory.init(null as KeyStore?)
        // Assumes the default factory's first trust manager is an X509TrustManager.
        return factory.trustManagers.first() as X509TrustManager
    }
}
