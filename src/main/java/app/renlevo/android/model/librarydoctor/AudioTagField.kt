/*
 * Pairs each tag field constant with its camelCase key string; all keys are distinct, though some
 * differ only by suffix or plural, such as year and yearTag or artist and artists.
 */
package app.renlevo.android.model.librarydoctor

// Tag fields with their raw names.
enum class AudioTagField(val key: String) {
    TITLE("title"),
    ARTIST("artist"),
    ALBUM("album"),
    ALBUM_ARTIST("albumArtist"),
    GENRE("genre"),
    YEAR("year"),
    TRACK_NUMBER("trackNumber"),
    DISC_NUMBER("discNumber"),
    RELEASE_DATE("releaseDate"),
    /**
     * The key spells ID in capitals, not Id.
     */
    MUSIC_BRAINZ_ALBUM_ID("musicBrainzAlbumID"),
    COMPILATION("compilation"),
    ALBUM_VERSION("albumVersion"),
    TRACK_TOTAL("trackTotal"),
    DISC_TOTAL("discTotal"),
    YEAR_TAG("yearTag"),
    ORIGINAL_DATE("originalDate"),
    ALBUM_ARTIST_ALIAS("albumArtistAlias"),
    ALBUM_ARTISTS("albumArtists"),
    ARTISTS("artists")
}
