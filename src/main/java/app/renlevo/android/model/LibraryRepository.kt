package app.renlevo.android.model

/** The library's lookups over its songs (`desktop/ArtistLoader`): an artist by name is the indexer's [LibraryIndexer.artistWithAlbums]. */
object LibraryRepository {
    fun findArtistWithAlbums(tracks: List<Track>, name: String, facts: Map<String, ArtistFacts>): ArtistWithAlbums? =
        LibraryIndexer.artistWithAlbums(tracks, name, facts)
}
