/*
 * Stores a server's id with its configuration, showing the host of its base URL as its name.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.ServerConfig

import java.net.URI

import kotlinx.serialization.Serializable

@Serializable
data class SavedServer(val id: String, val config: ServerConfig) {
    val displayName: String
        get() {
            val host = runCatching { URI(config.baseUrl).host }.getOrNull()
            // If the URL fails to parse or has no host, the raw base URL is shown instead.
            return host?.takeIf { it.isNotBlank() } ?: config.baseUrl
        }
    val username: String get() = config.username
}
