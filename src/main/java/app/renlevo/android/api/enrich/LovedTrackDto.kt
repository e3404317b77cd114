/*
 * Deserializes one loved-track entry; name and artist become null when absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class LovedTrackDto(
    val name: String? = null,
    val artist: TopTrackArtist? = null,
)
