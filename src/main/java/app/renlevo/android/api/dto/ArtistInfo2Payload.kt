/*
 * Serializable wrapper that holds an artist info DTO under the artistInfo2 key.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/**
 * If artistInfo2 is missing, decoding falls back to a default ArtistInfoDto.
 */
@Serializable
data class ArtistInfo2Payload(
    val artistInfo2: ArtistInfoDto = ArtistInfoDto(),
)
