/*
 * Holds a list of PlaylistDto under the key playlist; a missing field decodes as an empty list.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistsDto(val playlist: List<PlaylistDto> = emptyList())
