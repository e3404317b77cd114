/*
 * Stores a serializable album record tied to one calendar day and converts between it and Album.
 * fromAlbum takes the day from the album's dates, and the album getter turns that day back into
 * the Album's releaseDate.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable
import app.renlevo.android.model.ReleaseDates

/**
 * Only year, month and day have no defaults among the fields after name, so serialized data
 * missing any of them fails to decode.
 */
@Serializable
data class ReleaseDateEntry(
    val id: String,
    val name: String,
    val artist: String? = null,
    val artistId: String? = null,
    val coverArtId: String? = null,
    val version: String? = null,
    val isCompilation: Boolean = false,
    val credits: List<ArtistCredit> = emptyList(),
    val year: Int,
    val month: Int,
    val day: Int,
) {
    /**
     * Builds a new Album on each access rather than caching one.
     */
    val album: Album
        get() = Album(
            id = id,
            name = name,
            artist = artist,
            artistId = artistId,
            coverArtId = coverArtId,
            version = version,
            credits = credits,
            isCompilation = isCompilation,
            releaseDate = ReleaseDate(year, month, day),
        )

    companion object {
        fun fromAlbum(album: Album): ReleaseDateEntry? {
            // Gives findDayForDates originalReleaseDate first, then releaseDate; a null result
            // means no entry is created.
            val ckDate = ReleaseDates.findDayForDates(album.originalReleaseDate, album.releaseDate) ?: return null
            return ReleaseDateEntry(
                id = album.id,
                name = album.name,
                artist = album.artist,
                artistId = album.artistId,
                coverArtId = album.coverArtId,
                version = album.version,
                isCompilation = album.isCompilation,
                credits = album.credits,
                year = ckDate.year,
                month = ckDate.month,
                day = ckDate.day,
            )
        }
    }
}
