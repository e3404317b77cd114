/*
 * Serializable music folder entry with an integer id and a name, defaulting to 0 and an empty
 * string when fields are missing.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class MusicFolderDto(
    val id: Int = 0,
    val name: String = "",
)
