package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/** getArtistInfo2: biography, links, and similar artists (those not in the library have no id). */
@Serializable
data class ArtistInfoDto(
    val biography: String? = null,
    val musicBrainzId: String? = null,
    val lastFmUrl: String? = null,
    val smallImageUrl: String? = null,
    val mediumImageUrl: String? = null,
    val largeImageUrl: String? = null,
    val similarArtist: List<SimilarArtistDto> = emptyList(),
)
