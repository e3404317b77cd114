/*
 * Outer wrapper whose payload defaults to null when the response omits it.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class ListenCountResponse(
    val payload: ListenCountPayload? = null,
)
