/*
 * Serializable list of albums, where a missing album key decodes as an empty list.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class AlbumListDto(val album: List<AlbumDto> = emptyList())
