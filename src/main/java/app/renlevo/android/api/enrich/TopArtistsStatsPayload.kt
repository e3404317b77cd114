/*
 * Serializable list of TopArtistStat entries, defaulting to empty when no artists field arrives.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class TopArtistsStatsPayload(
    val artists: List<TopArtistStat> = emptyList(),
)
