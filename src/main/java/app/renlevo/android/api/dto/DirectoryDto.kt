/*
 * Serializable directory record whose id, name and child list all default when absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class DirectoryDto(
    val id: String = "",
    val name: String = "",
    val child: List<DirectoryChildDto> = emptyList(),
)
