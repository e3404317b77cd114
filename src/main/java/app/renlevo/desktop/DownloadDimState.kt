package app.renlevo.desktop

/**
 * Policy holder for library grid/list download-state dimming.
 *
 * When [dims] is true, items whose IDs are NOT in the downloaded set
 * are dimmed: artists for [downloadedArtistIds], albums for
 * [downloadedAlbumIds].
 *
 * When [dims] is false, no items are dimmed regardless of download state.
 */
class DownloadDimState(
    val dims: Boolean,
    val downloadedAlbumIds: Set<String>,
    val downloadedArtistIds: Set<String>,
) {
    /**
     * With dims true and an empty set, every album is dimmed.
     */
    fun shouldDimAlbum(albumId: String): Boolean = dims && albumId !in downloadedAlbumIds

    fun shouldDimArtist(artistId: String): Boolean = dims && artistId !in downloadedArtistIds

    /**
     * An empty companion still allows extensions to be declared on DownloadDimState.Companion.
     */
    companion object
}
