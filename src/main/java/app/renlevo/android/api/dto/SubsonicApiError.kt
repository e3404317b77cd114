package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/** The error object of a failed subsonic-response. */
@Serializable
data class SubsonicApiError(
    val code: Int = 0,
    val message: String? = null,
)
