package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding fails without it, while any other missing field decodes to
 * its default.
 */
@Serializable
data class ArtistDto(
    val id: String,
    val name: String = "",
    val albumCount: Int? = null,
    val songCount: Int? = null,
    val coverArt: String? = null,
    /** Kept as the raw String the server sends. */
    val starred: String? = null,
    val musicBrainzId: String? = null,
    /** Server-supplied sort key (e.g. "Beatles, The"). */
    val sortName: String? = null,
    val userRating: Int? = null,
    @Serializable(with = LenientStringListSerializer::class)
    val roles: List<String> = emptyList(),
)
