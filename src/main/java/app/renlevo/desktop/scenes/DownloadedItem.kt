package app.renlevo.desktop.scenes

/**
 * One downloaded track as the Downloads scene groups and renders it: the track's own fields
 * ([id], [title], artist, album, cover, duration, year, track/disc number, play count) joined with
 * its download-record facts — on-disk [sizeBytes], [downloadedAtMillis] (epoch millis),
 * [playlistIds]/[playlistNames], and [missingOnServer]. [artistId] is the track's artist id;
 * [albumId], [albumArtist] and [albumArtistId] describe the track's album.
 */
data class DownloadedItem(
    val id: String,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    val albumArtist: String? = null,
    val albumArtistId: String? = null,
    val coverArtId: String? = null,
    val duration: Int? = null,
    val sizeBytes: Long? = null,
    val downloadedAtMillis: Long = 0L,
    val playlistIds: List<String> = emptyList(),
    val playlistNames: Map<String, String> = emptyMap(),
    val missingOnServer: Boolean = false,
    val year: Int? = null,
    val trackNumber: Int? = null,
    val discNumber: Int? = null,
    val playCount: Int? = null,
) {
    /** The id the lists and menus key a row by: the track's. */
    val itemId: String get() = id
}
