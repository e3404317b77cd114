/*
 * Serializable wrapper holding a list of TopArtistDto entries, empty when the field is absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class TopArtistsBody(
    val artist: List<TopArtistDto> = emptyList(),
)
