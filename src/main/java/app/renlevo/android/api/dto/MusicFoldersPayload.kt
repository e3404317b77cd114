/*
 * Serializable wrapper for a "musicFolders" JSON field, which falls back to a default
 * MusicFoldersDto when the field is absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class MusicFoldersPayload(
    val musicFolders: MusicFoldersDto = MusicFoldersDto(),
)
