package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * The user's own tags for one track, laid over what the server sends: each field that is set
 * replaces the track's; a null field leaves it as the server has it. [displayTitle] names the
 * correction in lists.
 */
@Serializable
data class MetadataCorrection(
    val trackId: String,
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val genre: String? = null,
    val year: Int? = null,
    val trackNumber: Int? = null,
    val discNumber: Int? = null,
    val displayTitle: String? = null,
) {
    val id: String get() = trackId

    /** Nothing set, so the correction changes nothing. */
    val isEmpty: Boolean
        get() = title == null && artist == null && album == null && genre == null &&
            year == null && trackNumber == null && discNumber == null

    fun applyTo(track: Track): Track = track.copy(
        title = title ?: track.title,
        artist = artist ?: track.artist,
        album = album ?: track.album,
        genre = genre ?: track.genre,
        year = year ?: track.year,
        trackNumber = trackNumber ?: track.trackNumber,
        discNumber = discNumber ?: track.discNumber,
    )
}
