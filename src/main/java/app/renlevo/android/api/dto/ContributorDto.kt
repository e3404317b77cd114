/*
 * Serializable contributor entry; every property has a default, so any key may be absent when
 * decoding.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ContributorDto(
    val role: String = "",
    val artist: ArtistRefDto? = null,
    val name: String? = null,
    val subRole: String? = null,
)
