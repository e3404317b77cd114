/*
 * Holds an artist with its albums for kotlinx.serialization, where absent optional fields fall
 * back to the declared empty or null defaults.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding input without an id fails with a missing-field error.
 */
@Serializable
data class ArtistWithAlbumsDto(
    val id: String,
    val name: String = "",
    val albumCount: Int? = null,
    val songCount: Int? = null,
    val coverArt: String? = null,
    val starred: String? = null,
    val musicBrainzId: String? = null,
    val userRating: Int? = null,
    val album: List<AlbumDto> = emptyList(),
    @Serializable(with = LenientStringListSerializer::class)
    val roles: List<String> = emptyList(),
)
