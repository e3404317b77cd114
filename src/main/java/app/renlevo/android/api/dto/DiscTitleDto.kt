/*
 * Serializable pairing of a disc number and title; absent fields decode as 0 and empty text.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class DiscTitleDto(
    val disc: Int = 0,
    val title: String = "",
)
