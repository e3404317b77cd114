/*
 * Carries the same jukebox playback fields without the track list; every field falls back to its
 * default when its JSON key is absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class JukeboxStatusDto(
    val currentIndex: Int = -1,
    val playing: Boolean = false,
    val gain: Float = 0f,
    val position: Int = 0,
)
