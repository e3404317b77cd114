/*
 * Offers a client certificate during TLS handshakes, but only when the peer host matches the
 * configured server's base or local URL. Each call reads the certificate and password from
 * configProvider. The Base64 key material is turned into a delegate X509KeyManager, which is
 * reused until either input changes. The alias choosers first check the host, then ask the
 * delegate, then store in lastRequest whether an alias was found. The server-side methods always
 * return null.
 */
package app.renlevo.android.api

import app.renlevo.android.model.HostAddressParser
import app.renlevo.android.model.ServerConfig
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509KeyManager

internal class ClientCertificateKeyManager(private val configProvider: () -> ServerConfig?) :
    X509ExtendedKeyManager() {
  /**
   * Holds the delegate together with the inputs it was built from, and is volatile so that
   * concurrent handshakes see the newest replacement.
   */
  @Volatile private var cachedManager: CachedKeyManager? = null

  data class CertificateRequest(val atMs: Long, val presented: Boolean)

  @Volatile private var lastRequest: CertificateRequest? = null

  private fun recordCertificateRequest(alias: String?): String? {
    // presented is false when no alias was found, for example when no certificate is configured or
    // the delegate has no matching key.
    lastRequest = CertificateRequest(System.currentTimeMillis(), alias != null)
    return alias
  }

  private fun loadKeyManager(): X509KeyManager? {
    // A provider that throws is treated the same as having no config, so no certificate is
    // offered.
    val config = runCatching { configProvider() }.getOrNull() ?: return null
    val certBase64 = config.clientCertificate?.takeIf { it.isNotBlank() } ?: return null
    val password = config.clientCertificatePassword

    // A cache hit needs both the certificate and the password to be equal, so changing only the
    // password rebuilds the delegate.
    cachedManager?.let { cached ->
      if (cached.certificate == certBase64 && cached.password == password) {
        return cached.manager
      }
    }

    // A decoding or loading failure gives a null manager, and that null is cached too, so the same
    // input is not decoded again until the config changes.
    val manager =
        runCatching {
              val bytes = Base64.getDecoder().decode(certBase64)
              TlsConfigurator
                  .loadKeyManagers(ByteArrayInputStream(bytes), password.orEmpty())
                  .filterIsInstance<X509KeyManager>()
                  .firstOrNull()
            }
            .getOrNull()
    cachedManager = CachedKeyManager(certBase64, password, manager)
    return manager
  }

  private class CachedKeyManager(
      val certificate: String,
      val password: String?,
      val manager: X509KeyManager?,
  )

  fun isServerHost(host: String?): Boolean {
    /**
     * Example: " [FE80::1] " becomes "fe80::1", so IPv6 literals can be compared with the parsed
     * hosts.
     */
    val target = host?.trim()?.lowercase()?.removePrefix("[")?.removeSuffix("]") ?: return false
    if (target.isEmpty()) return false
    val config = runCatching { configProvider() }.getOrNull() ?: return false
    /**
     * URLs that are null or that the parser rejects are skipped.
     */
    return listOfNotNull(config.baseUrl, config.localUrl)
        .mapNotNull {
          HostAddressParser.HostAddress.parseAddress(it)?.host?.removePrefix("[")?.removeSuffix("]")
        }
        .any { it == target }
  }

  /**
   * Prefers the handshake session's peerHost and falls back to the remote address's hostString,
   * which does not do a reverse lookup.
   */
  private fun peerHostOf(socket: Socket?): String? {
    (socket as? SSLSocket)?.handshakeSession?.peerHost?.let {
      return it
    }
    return (socket?.remoteSocketAddress as? InetSocketAddress)?.hostString
  }

  override fun chooseEngineClientAlias(
      keyType: Array<out String>?,
      issuers: Array<out Principal>?,
      engine: SSLEngine?,
  ): String? {
    // For any other peer, no certificate is offered and no request is recorded.
    if (!isServerHost(engine?.peerHost)) return null
    val manager = loadKeyManager() ?: return recordCertificateRequest(null)
    // A delegate that understands engines gets the engine, while a plain one gets a null socket
    // because this path has no socket.
    val alias =
        if (manager is X509ExtendedKeyManager) {
          manager.chooseEngineClientAlias(keyType, issuers, engine)
        } else {
          manager.chooseClientAlias(keyType, issuers, null)
        }
    return recordCertificateRequest(alias)
  }

  override fun chooseClientAlias(
      keyType: Array<out String>?,
      issuers: Array<out Principal>?,
      socket: Socket?,
  ): String? {
    if (!isServerHost(peerHostOf(socket))) return null
    val alias = loadKeyManager()?.chooseClientAlias(keyType, issuers, socket)
    return recordCertificateRequest(alias)
  }

  /**
   * Alias lookups use whatever delegate is current, so if the config changes after an alias was
   * chosen, the new delegate answers.
   */
  override fun getCertificateChain(alias: String?): Array<X509Certificate>? =
      loadKeyManager()?.getCertificateChain(alias)

  override fun getPrivateKey(alias: String?): PrivateKey? = loadKeyManager()?.getPrivateKey(alias)

  override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? =
      loadKeyManager()?.getClientAliases(keyType, issuers)

  override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? =
      null

  override fun chooseServerAlias(
      keyType: String?,
      issuers: Array<out Principal>?,
      socket: Socket?,
  ): String? = null
}
