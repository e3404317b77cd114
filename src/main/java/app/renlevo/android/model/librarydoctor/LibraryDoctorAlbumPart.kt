/*
 * Holds a serializable summary of one album for the library checks. valueOf lets callers read one
 * optional key of the album by naming an AlbumKeyField, so albums can be compared on a chosen key.
 */
package app.renlevo.android.model.librarydoctor

import kotlinx.serialization.Serializable

@Serializable
data class LibraryDoctorAlbumPart(
    val albumId: String,
    val name: String,
    val artist: String,
    val artistId: String? = null,
    val releaseDate: String? = null,
    val musicBrainzId: String? = null,
    val version: String? = null,
    val isCompilation: Boolean = false,
    val coverArtId: String? = null,
    val trackCount: Int = 0
) {
    /**
     * Returns null when the album has no value for that key. The when has no else branch, so a new
     * AlbumKeyField entry will not compile until it gets a branch here.
     */
    fun valueOf(field: AlbumKeyField): String? = when (field) {
        AlbumKeyField.MUSIC_BRAINZ_ID -> musicBrainzId
        AlbumKeyField.RELEASE_DATE -> releaseDate
        AlbumKeyField.VERSION -> version
        AlbumKeyField.ARTIST_ID -> artistId
    }
}
