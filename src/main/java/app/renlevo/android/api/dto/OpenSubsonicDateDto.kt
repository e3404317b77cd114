package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/** Date split into optional year, month and day parts. */
@Serializable
data class OpenSubsonicDateDto(
    val year: Int? = null,
    val month: Int? = null,
    val day: Int? = null,
)
