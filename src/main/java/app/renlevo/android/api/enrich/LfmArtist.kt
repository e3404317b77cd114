/*
 * Serializable artist record; every field defaults to null, so payloads lacking any key still
 * decode.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class LfmArtist(
    val name: String? = null,
    val stats: LfmStats? = null,
    val bio: LfmBio? = null,
    val tags: LfmTags? = null,
    val similar: LfmSimilar? = null,
    val image: List<LfmImage>? = null,
)
