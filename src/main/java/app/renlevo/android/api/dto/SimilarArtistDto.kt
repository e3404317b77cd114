package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/** A similar artist; with includeNotPresent the server sends artists outside the library without an id. */
@Serializable
data class SimilarArtistDto(
    val id: String? = null,
    val name: String = "",
    val albumCount: Int? = null,
    val coverArt: String? = null,
    val artistImageUrl: String? = null,
    val starred: String? = null,
    val musicBrainzId: String? = null,
)
