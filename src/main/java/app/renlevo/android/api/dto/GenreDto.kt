/*
 * Holds one genre's text value and optional album and song counts; absent fields decode to
 * defaults.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class GenreDto(
    val value: String = "",
    val albumCount: Int? = null,
    val songCount: Int? = null,
)
