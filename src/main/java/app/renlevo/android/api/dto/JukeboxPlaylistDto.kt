/*
 * Holds a jukebox playlist's playback state and tracks for kotlinx serialization; the defaults let
 * absent JSON keys decode.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class JukeboxPlaylistDto(
    val currentIndex: Int = -1,
    val playing: Boolean = false,
    val gain: Float = 0f,
    val position: Int = 0,
    val entry: List<TrackDto> = emptyList(),
)
