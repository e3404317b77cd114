/*
 * Serializable name with a list of integer versions; absent fields decode as empty values.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExtensionDto(
    val name: String = "",
    val versions: List<Int> = emptyList(),
)
