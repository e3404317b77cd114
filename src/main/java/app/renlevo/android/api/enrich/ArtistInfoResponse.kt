/*
 * Decodes a response whose artist object may be missing; an absent artist decodes to null.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class ArtistInfoResponse(
    val artist: LfmArtist? = null,
)
