package app.renlevo.android.api

import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Collections
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/** Builds a trust manager that merges the JVM's default CAs with the OS certificate store. */
object TrustManagerLoader {
    private val certBundlePaths = listOf(
        "/etc/ssl/certs/ca-certificates.crt",
        "/etc/pki/tls/certs/ca-bundle.crt",
        "/etc/ssl/ca-bundle.pem",
        "/var/lib/ca-certificates/ca-bundle.pem",
        "/etc/pki/tls/cacert.pem",
        "/etc/pki/ca-trust/extracted/pem/tls-ca-bundle.pem",
        "/etc/ssl/cert.pem",
    )

    private val pemCertRegex = Regex(
        "-----BEGIN CERTIFICATE-----([A-Za-z0-9+/=\\s]+?)-----END CERTIFICATE-----",
    )

    /**
     * Built once on first use, so environment variables and bundle files are read only at that
     * point and later changes are not seen.
     */
    private val builtTrustManager: X509TrustManager by lazy {
        buildTrustManager()
    }

    /** Lazily built trust manager combining the JVM default CAs and OS certificates. */
    fun getDefaultTrustManager(): X509TrustManager = builtTrustManager

    /** Applies an SSLSocketFactory built from [trustManager] to [builder]. */
    fun applyTlsConfig(
        builder: OkHttpClient.Builder,
        trustManager: X509TrustManager = getDefaultTrustManager(),
        keyManager: KeyManager? = null,
    ): OkHttpClient.Builder = builder.sslSocketFactory(
        SSLContext.getInstance("TLS").apply {
            // A null key-manager array sends no client certificate, and a null SecureRandom lets
            // the provider pick its default source.
            init(
                keyManager?.let { arrayOf(it) },
                arrayOf(trustManager),
                null,
            )
        }.socketFactory,
        trustManager,
    )

    /**
     * Builds a trust manager merging the JVM default CAs with OS-provided certificates.
     * Parameters default to the actual environment values.
     */
    fun buildTrustManager(
        env: Map<String, String> = System.getenv(),
        bundlePaths: List<String> = certBundlePaths,
        onWindows: Boolean = isWindows(),
    ): X509TrustManager {
        // Fetched outside runCatching so any failure while merging falls back to the JVM defaults.
        // A failure here still propagates.
        val systemTm = getSystemTrustManager()
        return runCatching {
            val osCerts = loadCertificates(env, bundlePaths, onWindows)
            // With no OS certificates the JVM trust manager is returned as is, skipping the key
            // store rebuild.
            if (osCerts.isEmpty()) return@runCatching systemTm

            val ks = KeyStore.getInstance(KeyStore.getDefaultType())
            // Loading with null initialises an empty key store, which setCertificateEntry
            // requires.
            ks.load(null, null)

            // The distinct alias prefixes keep JVM and OS entries from overwriting each other. A
            // certificate present in both sources is stored twice.
            systemTm.acceptedIssuers.forEachIndexed { i, cert ->
                ks.setCertificateEntry("jvm-$i", cert)
            }
            osCerts.forEachIndexed { i, cert ->
                ks.setCertificateEntry("system-$i", cert)
            }

            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(ks) }
                .trustManagers
                .filterIsInstance<X509TrustManager>()
                .first()
        }.getOrElse { systemTm }
    }

    /**
     * Loads X509 certificates from platform-appropriate sources.
     * Uses the Windows-ROOT key store on Windows; elsewhere uses SSL_CERT_FILE,
     * falling back to the bundle paths, plus the directories in SSL_CERT_DIR.
     */
    fun loadCertificates(
        env: Map<String, String>,
        bundlePaths: List<String>,
        onWindows: Boolean,
    ): List<X509Certificate> {
        if (onWindows) return loadWindowsCertificates()

        val result = mutableListOf<X509Certificate>()

        resolveBundleFile(env, bundlePaths)?.let { result.addAll(parseCertificates(it)) }

        // Only regular files are read, sorted by name so the order is stable. Files that parse to
        // nothing add no entries.
        env["SSL_CERT_DIR"]?.let { dir ->
            dir.split(File.pathSeparatorChar)
                .filter { it.isNotBlank() }
                .map { File(it) }
                .filter { it.isDirectory }
                .forEach { d ->
                    d.listFiles()
                        ?.filter { it.isFile }
                        ?.sortedBy { it.name }
                        ?.forEach { f -> result.addAll(parseCertificates(f)) }
                }
        }

        return result
    }

    private fun resolveBundleFile(env: Map<String, String>, bundlePaths: List<String>): File? {
        // SSL_CERT_FILE wins only if it names an existing file; otherwise the first existing
        // bundle path is used.
        env["SSL_CERT_FILE"]?.takeIf { it.isNotBlank() }?.let { envFile ->
            val file = File(envFile)
            if (file.isFile) return file
        }
        return bundlePaths
            .asSequence()
            .map(::File)
            .firstOrNull { it.isFile }
    }

    /**
     * Parses X509 certificates from a single file.
     * Handles both PEM-encoded (text) and DER-encoded (binary) certificate files.
     */
    fun parseCertificates(file: File): List<X509Certificate> {
        // An unreadable file yields no certificates instead of an error.
        val bytes = runCatching { file.readBytes() }.getOrElse { return emptyList() }
        val cf = CertificateFactory.getInstance("X.509")

        // Try PEM first
        val text = String(bytes, Charsets.ISO_8859_1)
        val pemMatches = pemCertRegex.findAll(text).toList()
        // Once any PEM block is found, the DER fallback is not tried, and malformed blocks are
        // dropped one by one.
        if (pemMatches.isNotEmpty()) {
            return pemMatches.mapNotNull { match ->
                runCatching {
                    // The MIME decoder skips the line breaks inside the PEM body.
                    cf.generateCertificate(match.groupValues[1].base64MimeDecode().inputStream()) as X509Certificate
                }.getOrNull()
            }
        }

        // Fallback: try DER (binary) — entire file is one certificate
        return listOfNotNull(runCatching { cf.generateCertificate(bytes.inputStream()) as X509Certificate }.getOrNull())
    }

    /**
     * If the Windows-ROOT store is unavailable, the list is empty and the JVM defaults are used
     * alone.
     */
    private fun loadWindowsCertificates(): List<X509Certificate> = runCatching {
        val store = KeyStore.getInstance("Windows-ROOT")
        store.load(null, null)
        Collections.list(store.aliases()).mapNotNull { alias ->
            store.getCertificate(alias) as? X509Certificate
        }
    }.getOrElse { emptyList() }

    /** Returns the platform default trust manager from the system key store. */
    fun getSystemTrustManager(): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers
            .filterIsInstance<X509TrustManager>()
            .first()

    private fun String.base64MimeDecode(): ByteArray = Base64.getMimeDecoder().decode(this)

    /**
     * A missing os.name counts as not Windows.
     */
    private fun isWindows(): Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)
}
