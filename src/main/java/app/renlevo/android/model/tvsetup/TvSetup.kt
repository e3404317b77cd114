/*
 * Defines the serializable shape of a TV setup payload, which carries a sender name and a list of
 * servers, each with credentials and optional headers.
 */
package app.renlevo.android.model.tvsetup

import java.security.SecureRandom
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object TvSetup {
    private val random = SecureRandom()
    /**
     * With encodeDefaults the version 1 is still written, null optional fields are omitted, and
     * unknown keys are skipped when decoding.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    @Serializable
    data class Payload(
        val version: Int = 1,
        val servers: List<Server>,
        val senderName: String,
    )

    @Serializable
    data class Server(
        val url: String,
        @SerialName("localURL")
        val localUrl: String? = null,
        val username: String,
        val password: String? = null,
        val apiKey: String? = null,
        val customHeaders: Map<String, String>? = null,
    )
}
