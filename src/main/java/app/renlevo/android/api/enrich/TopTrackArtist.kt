/*
 * Holds a top track's artist name and mbid, each null when absent from the JSON.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class TopTrackArtist(
    val name: String? = null,
    val mbid: String? = null,
)
