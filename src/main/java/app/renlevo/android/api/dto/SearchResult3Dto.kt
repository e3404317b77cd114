/*
 * Artists, albums and songs of a search; a missing list decodes empty.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SearchResult3Dto(
    val artist: List<ArtistDto> = emptyList(),
    val album: List<AlbumDto> = emptyList(),
    val song: List<TrackDto> = emptyList(),
)
