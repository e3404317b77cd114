/*
 * Internal serializable wrapper holding MusicFolderDto entries under the musicFolder key, giving
 * an empty list when the key is absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class MusicFoldersDto(
    val musicFolder: List<MusicFolderDto> = emptyList(),
)
