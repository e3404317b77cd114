/*
 * Holds one share, and its defaults let decoding succeed when JSON keys are missing.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ShareDto(
    val id: String = "",
    val url: String = "",
    val description: String? = null,
)
