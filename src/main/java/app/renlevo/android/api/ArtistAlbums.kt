package app.renlevo.android.api

import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Track

/**
 * Albums and songs found for an artist.
 *
 * @param artist the matched [Artist].
 * @param albums the artist's albums.
 * @param fallbackSongs songs to fall back on.
 * @param contributedSongs songs the artist contributed to.
 */
data class ArtistAlbums(
    val artist: Artist,
    val albums: List<Album>,
    val fallbackSongs: List<Track> = emptyList(),
    val contributedSongs: List<Track> = emptyList(),
)
