/*
 * Decodes the top-tracks payload; a missing track array becomes an empty list.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class TopTracksBody(val track: List<TopTrackDto> = emptyList())
