/*
 * Wraps PlaylistsDto under the key playlists; a missing field decodes as a PlaylistsDto with no
 * playlists.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistsPayload(val playlists: PlaylistsDto = PlaylistsDto())
