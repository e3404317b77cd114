/*
 * Holds one similar track entry; each field decodes to null when absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class SimilarTrackDto(
    val name: String? = null,
    val artist: TopTrackArtist? = null,
    val image: List<LfmImage>? = null,
)
