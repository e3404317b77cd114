/*
 * Wraps a SongsDto under the similarSongs2 key, using an empty SongsDto when the key is absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class SimilarSongs2Payload(
    val similarSongs2: SongsDto = SongsDto(),
)
