/*
 * Decodes a stats response; payload is null when the JSON omits it.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class TopArtistsStatsResponse(
    val payload: TopArtistsStatsPayload? = null,
)
