/*
 * Deserializes JSON whose top-level "subsonic-response" key holds the SubsonicEnvelope payload.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubsonicEnvelopeWrapper(
    @SerialName("subsonic-response")
    val response: SubsonicEnvelope,
)
