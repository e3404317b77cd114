/*
 * Wraps a genre list under the key "genre", which is empty when absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class GenresDto(val genre: List<GenreDto> = emptyList())
