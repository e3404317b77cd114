/*
 * Server identity and OpenSubsonic support, decoded by kotlinx.serialization; absent keys fall
 * back to null, false or an empty list.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerInfo(
    val type: String? = null,
    val version: String? = null,
    val protocolVersion: String? = null,
    val openSubsonic: Boolean = false,
    val extensions: List<OpenSubsonicExtension> = emptyList(),
)
