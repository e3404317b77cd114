package app.renlevo.android.model

/**
 * An artist whose albums are queued: its [id] and the songs already known to credit it, which
 * decide which of the albums the server lists are its own ([ArtistCatalogHelper.filterArtistAlbums]).
 */
data class QueuedArtist(val id: String, val tracks: List<Track> = emptyList()) {
    fun selectAlbums(albums: List<Album>): List<Album> = ArtistCatalogHelper.filterArtistAlbums(albums, tracks, id)
}
