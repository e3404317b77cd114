/*
 * Serializable server connection settings with credentials, headers and optional client
 * certificate, plus the rule for choosing the local or remote address.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerConfig(
    val baseUrl: String,
    val username: String,
    val password: String,
    val localUrl: String? = null,
    val customHeaders: Map<String, String> = emptyMap(),
    val clientCertificate: String? = null,
    val clientCertificatePassword: String? = null,
) {
    /**
     * localUrl is used only on an unmetered home network and only when non-blank; for example,
     * home but metered returns baseUrl.
     */
    fun urlFor(onHomeNetwork: Boolean, metered: Boolean): String =
        if (onHomeNetwork && !metered && !localUrl.isNullOrBlank()) {
            localUrl
        } else {
            baseUrl
        }

    val hasClientCertificate get() = !clientCertificate.isNullOrBlank()
}
