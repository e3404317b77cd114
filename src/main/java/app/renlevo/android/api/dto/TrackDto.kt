package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/**
 * A song (child) as Subsonic and OpenSubsonic send it. Only id is required; list fields that
 * OpenSubsonic sends either as strings or as {"name": ...} objects decode leniently.
 */
@Serializable
data class TrackDto(
    val id: String,
    val title: String = "",
    val isDir: Boolean = false,
    val album: String? = null,
    val artist: String? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    val coverArt: String? = null,
    val track: Int? = null,
    val discNumber: Int? = null,
    val year: Int? = null,
    val genre: String? = null,
    @Serializable(with = LenientStringListSerializer::class)
    val genres: List<String> = emptyList(),
    val albumArtists: List<ArtistRefDto> = emptyList(),
    val artists: List<ArtistRefDto> = emptyList(),
    val contributors: List<ContributorDto> = emptyList(),
    val work: String? = null,
    @Serializable(with = LenientStringListSerializer::class)
    val works: List<String> = emptyList(),
    val replayGain: ReplayGainDto? = null,
    val duration: Int? = null,
    val bitRate: Int? = null,
    val contentType: String? = null,
    val suffix: String? = null,
    val size: Long? = null,
    val playCount: Int? = null,
    val played: String? = null,
    val starred: String? = null,
    val userRating: Int? = null,
    val created: String? = null,
    val movementNumber: Int? = null,
    @Serializable(with = LenientStringListSerializer::class)
    val movements: List<String> = emptyList(),
    @Serializable(with = LenientStringListSerializer::class)
    val groupings: List<String> = emptyList(),
    val bpm: Int? = null,
    val samplingRate: Int? = null,
    val bitDepth: Int? = null,
    val channelCount: Int? = null,
    @Serializable(with = LenientStringListSerializer::class)
    val isrc: List<String> = emptyList(),
    val originalReleaseDate: OpenSubsonicDateDto? = null,
    val displayComposer: String? = null,
    val comment: String? = null,
    @Serializable(with = LenientStringListSerializer::class)
    val moods: List<String> = emptyList(),
    val musicBrainzId: String? = null,
    val path: String? = null,
    val explicitStatus: String? = null,
)
