package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/** One child of getMusicDirectory: a folder when isDir, else a song. */
@Serializable
data class DirectoryChildDto(
    val id: String,
    val isDir: Boolean = false,
    val title: String = "",
    val album: String? = null,
    val artist: String? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    val coverArt: String? = null,
    val track: Int? = null,
    val discNumber: Int? = null,
    val year: Int? = null,
    val genre: String? = null,
    val duration: Int? = null,
    val bitRate: Int? = null,
    val contentType: String? = null,
    val suffix: String? = null,
    val size: Long? = null,
    val playCount: Int? = null,
    val starred: String? = null,
    val userRating: Int? = null,
    val explicitStatus: String? = null,
    val originalReleaseDate: OpenSubsonicDateDto? = null,
    val bpm: Int? = null,
    val samplingRate: Int? = null,
    val bitDepth: Int? = null,
    val channelCount: Int? = null,
    @Serializable(with = LenientStringListSerializer::class)
    val isrc: List<String> = emptyList(),
)
