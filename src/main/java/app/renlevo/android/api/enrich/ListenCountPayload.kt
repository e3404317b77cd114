/*
 * Decodes an optional numeric count as Long; a missing key leaves it null.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class ListenCountPayload(
    val count: Long? = null,
)
