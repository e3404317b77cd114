/*
 * Bundles an album with its tracks and disc titles, which default to an empty map.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumWithTracks(
    val album: Album,
    val tracks: List<Track>,
    /** Disc number -> disc title. */
    val discTitles: Map<Int, String> = emptyMap(),
)
