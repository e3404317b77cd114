/*
 * Models one top track; playcount is kept as a nullable String, so numeric use needs parsing
 * first.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class TopTrackDto(
    val name: String? = null,
    val playcount: String? = null,
    val artist: TopTrackArtist? = null,
)
