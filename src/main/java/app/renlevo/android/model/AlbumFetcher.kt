/*
 * Gathers a query's albums from a catalog source, one paged run per artist name, or a single
 * unfiltered run when the name set is empty. Each request carries a key derived from the query and
 * server. It throws MissingAlbumTagsException when there is no source or when any page comes back
 * null.
 */
package app.renlevo.android.model

object AlbumFetcher {
    class MissingAlbumTagsException : Exception("The server does not answer Navidrome's album tags.")

    suspend fun fetchAlbums(
        albumQuery: String,
        server: String,
        source: CatalogApi?,
        artistNames: Set<String>,
        pageSize: Int = 500,
    ): List<Album> {
        val navidromeSource = source ?: throw MissingAlbumTagsException()

        val derivedHash = HashKeyGenerator.hashPair(albumQuery, server)
        val albums = mutableListOf<Album>()
        val seenIds = HashSet<String>()

        for (artistName in ArtistIndexBuilder.toSortedList(artistNames)) {
            var offset = 0
            // Paging stops at offset 20,000. With the default 500, that is at most 40 pages per
            // artist.
            while (offset < 20_000) {
                val batch = navidromeSource.getAlbums(albumQuery, derivedHash, artistName, offset, pageSize)
                    ?: throw MissingAlbumTagsException()

                for (album in batch) {
                    // add returns false for an id already seen, so an album listed under two
                    // artists is kept once, at its first position.
                    if (seenIds.add(album.id)) {
                        albums.add(album)
                    }
                }

                // A short page ends this artist's run. A page of exactly pageSize costs one more
                // request, which may be empty.
                if (batch.size < pageSize) {
                    break
                }

                offset += pageSize
            }
        }

        return albums
    }
}
