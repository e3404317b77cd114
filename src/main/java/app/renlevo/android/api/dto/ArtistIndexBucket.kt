/*
 * Serializable group of artists under a name; missing keys decode as empty defaults.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ArtistIndexBucket(
    val name: String = "",
    val artist: List<ArtistDto> = emptyList(),
)
