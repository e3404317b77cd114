/*
 * Outer wrapper nesting the genre list under "genres", which defaults to an empty list.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class GenresPayload(val genres: GenresDto = GenresDto())
