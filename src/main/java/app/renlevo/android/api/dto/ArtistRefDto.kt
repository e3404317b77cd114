/*
 * Serializable artist reference; absent fields decode as null id and empty name.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ArtistRefDto(
    val id: String? = null,
    val name: String = "",
)
