/*
 * Serializable holder for jukebox status and playlist, each null when absent from input.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class JukeboxPayload(
    val jukeboxStatus: JukeboxStatusDto? = null,
    val jukeboxPlaylist: JukeboxPlaylistDto? = null,
)
