package app.renlevo.android.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A playlist; "entry" is only sent by getPlaylist, and entries that fail to decode are dropped.
 */
@Serializable
data class PlaylistDto(
    val id: String,
    val name: String = "",
    val comment: String? = null,
    val owner: String? = null,
    val songCount: Int? = null,
    val duration: Int? = null,
    @SerialName("public") val isPublic: Boolean? = null,
    val created: String? = null,
    val changed: String? = null,
    val coverArt: String? = null,
    val readonly: Boolean? = null,
    @Serializable(with = ParsedTrackListSerializer::class)
    val entry: LenientTracks = LenientTracks(),
)
