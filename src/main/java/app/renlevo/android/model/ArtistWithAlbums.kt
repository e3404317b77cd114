/*
 * Serializable bundle of an artist with albums and contributed tracks.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * The empty default lets decoding succeed when contributedSongs is absent.
 */
@Serializable
data class ArtistWithAlbums(
    val artist: Artist,
    val albums: List<Album>,
    val contributedSongs: List<Track> = emptyList(),
)
