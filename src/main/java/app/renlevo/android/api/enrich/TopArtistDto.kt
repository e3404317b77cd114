/*
 * Holds one artist's name and play count as text; either field is null when the serialized data
 * leaves it out.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class TopArtistDto(
    val name: String? = null,
    val playcount: String? = null,
)
