/*
 * Wraps a SongsDto under the songsByGenre key, using an empty SongsDto when the key is absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class SongsByGenrePayload(
    val songsByGenre: SongsDto = SongsDto(),
)
