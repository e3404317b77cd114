/*
 * Serializable playlist whose identifier, title and track list are all nullable and default to
 * null when absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class PlaylistDto(
    val identifier: String? = null,
    val title: String? = null,
    val track: List<PlaylistTrackDto>? = null,
)
