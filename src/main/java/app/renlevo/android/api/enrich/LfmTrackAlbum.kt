/*
 * Holds a track's album images; the list is null when the payload omits it.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class LfmTrackAlbum(
    val image: List<LfmImage>? = null,
)
