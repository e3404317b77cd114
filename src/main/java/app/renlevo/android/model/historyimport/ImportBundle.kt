package app.renlevo.android.model.historyimport

/**
 * Everything a provider pulled out of a backup/export: the plays plus the
 * liked songs, albums, artists and playlists.
 *
 * [skippedShort], [skippedNotMusic] and [skippedPlainYouTube] count entries
 * that were left out; [ignoredAccountHistory] flags account history that was
 * not imported.
 */
data class ImportBundle(
    val plays: List<ImportedPlay> = emptyList(),
    val likedSongs: List<ImportedTrackRef> = emptyList(),
    val likedAlbums: List<ImportedAlbumRef> = emptyList(),
    val likedArtists: List<String> = emptyList(),
    val playlists: List<ImportedPlaylist> = emptyList(),
    val skippedShort: Int = 0,
    val skippedNotMusic: Int = 0,
    val ignoredAccountHistory: Boolean = false,
    val skippedPlainYouTube: Int = 0,
) {
    /**
     * Skip counts and the ignored-history flag are not checked, so a bundle holding only skipped
     * entries is empty.
     */
    val isEmpty: Boolean get() =
        plays.isEmpty() && likedSongs.isEmpty() && likedAlbums.isEmpty()
            && likedArtists.isEmpty() && playlists.isEmpty()
}
