package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/**
 * An album (AlbumID3) with its songs when the endpoint sends them. Only id is required.
 */
@Serializable
data class AlbumDto(
    val id: String,
    val name: String = "",
    val artist: String? = null,
    val artistId: String? = null,
    val coverArt: String? = null,
    val year: Int? = null,
    val version: String? = null,
    val genre: String? = null,
    val songCount: Int? = null,
    val duration: Int? = null,
    val playCount: Int? = null,
    val created: String? = null,
    val starred: String? = null,
    val userRating: Int? = null,
    val sortName: String? = null,
    val artists: List<ArtistRefDto> = emptyList(),
    @Serializable(with = LenientStringListSerializer::class)
    val recordLabels: List<String> = emptyList(),
    @Serializable(with = LenientStringListSerializer::class)
    val releaseTypes: List<String> = emptyList(),
    @Serializable(with = LenientStringListSerializer::class)
    val moods: List<String> = emptyList(),
    @Serializable(with = LenientStringListSerializer::class)
    val genres: List<String> = emptyList(),
    val explicitStatus: String? = null,
    val isCompilation: Boolean? = null,
    val musicBrainzId: String? = null,
    val originalReleaseDate: OpenSubsonicDateDto? = null,
    val releaseDate: OpenSubsonicDateDto? = null,
    val discTitles: List<DiscTitleDto> = emptyList(),
    val song: List<TrackDto> = emptyList(),
)
