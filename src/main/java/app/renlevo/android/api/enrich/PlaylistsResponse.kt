/*
 * Decodes a playlists payload, where an absent playlists key leaves the list null rather than
 * empty.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class PlaylistsResponse(
    val playlists: List<PlaylistEnvelope>? = null,
)
