package app.renlevo.desktop.librarydoctor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The tag families Library Doctor reads and proposes values for on a local library file,
 * each with a display label and a serialized name.
 */
@Serializable
enum class TagField(
    val displayLabel: String,
) {
    /**
     * Serial names are the stored form. Changing one stops values already written under the old
     * name from decoding, while renaming a constant alone does not.
     */
    @SerialName("title") TITLE("Title"),

    @SerialName("artist") ARTIST("Artist"),

    @SerialName("album") ALBUM("Album"),

    @SerialName("albumArtist") ALBUM_ARTIST("Album artist"),

    @SerialName("genre") GENRE("Genre"),

    @SerialName("year") YEAR("Year"),

    @SerialName("trackNumber") TRACK_NUMBER("Track number"),

    @SerialName("discNumber") DISC_NUMBER("Disc number"),

    @SerialName("releaseDate") RELEASE_DATE("Release date"),

    @SerialName("musicBrainzAlbumID") MUSICBRAINZ_ALBUM_ID("MusicBrainz album ID"),

    @SerialName("compilation") COMPILATION("Compilation"),

    @SerialName("albumVersion") ALBUM_VERSION("Album version"),

    @SerialName("trackTotal") TRACK_TOTAL("Track total"),

    @SerialName("discTotal") DISC_TOTAL("Disc total"),

    /**
     * This shares the "Year" label with YEAR, so the two can only be told apart by serial name.
     */
    @SerialName("yearTag") YEAR_TAG("Year"),

    @SerialName("originalDate") ORIGINAL_DATE("Original date"),

    @SerialName("albumArtistAlias") ALBUM_ARTIST_ALIAS("Album artist (other tag)"),

    @SerialName("albumArtists") ALBUM_ARTISTS("Album artists"),

    @SerialName("artists") ARTISTS("Artists"),
    ;

    companion object {
        /** The read-only families. */
        val readOnly: Set<TagField> =
            setOf(
                YEAR_TAG,
                ORIGINAL_DATE,
                ALBUM_ARTIST_ALIAS,
                ALBUM_ARTISTS,
                ARTISTS,
            )

        /** The families whose proposed value may be empty, i.e. a clear. */
        val clearable: Set<TagField> =
            setOf(
                RELEASE_DATE,
                MUSICBRAINZ_ALBUM_ID,
                ALBUM_VERSION,
            )
    }
}
