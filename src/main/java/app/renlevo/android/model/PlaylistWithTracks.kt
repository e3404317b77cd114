/*
 * Serializable pairing of a playlist with its track list.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistWithTracks(
    val playlist: Playlist,
    val tracks: List<Track>,
)
