package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/** One getNowPlaying entry: a song plus who plays it, where and since when. */
@Serializable
data class NowPlayingEntryDto(
    val id: String,
    val title: String = "",
    val album: String? = null,
    val artist: String? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    val coverArt: String? = null,
    val duration: Int? = null,
    val username: String? = null,
    val minutesAgo: Int? = null,
    val playerId: Int? = null,
    val playerName: String? = null,
    val positionMs: Long? = null,
    val state: String? = null,
)
