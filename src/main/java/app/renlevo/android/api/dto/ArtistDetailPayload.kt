package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/**
 * Wrapper holding a single artist together with its albums.
 */
@Serializable
data class ArtistDetailPayload(val artist: ArtistWithAlbumsDto)
