/*
 * Serializable wrapper holding a song list of TrackDto entries, empty when absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SongsDto(val song: List<TrackDto> = emptyList())
