/*
 * Serializable outer object whose topartists body stays null when that key is missing.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class TopArtistsResponse(
    val topartists: TopArtistsBody? = null,
)
