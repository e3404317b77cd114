/*
 * Serializable wrapper that holds one PlaylistDto under the key playlist.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistPayload(val playlist: PlaylistDto)
