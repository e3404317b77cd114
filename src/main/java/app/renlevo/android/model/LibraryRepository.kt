package app.renlevo.android.model

import java.text.Normalizer

/**
 * The library's lookups over songs already loaded: Search in Offline Mode, over the downloads (SearchPairLoader),
 * and an artist by name (`desktop/ArtistLoader`), the indexer's [LibraryIndexer.artistWithAlbums].
 */
object LibraryRepository {
    /** The songs of [tracks] whose title, artist or album hold each word of [query] (TrackSearch), at most [limit]. */
    fun matchTracks(tracks: List<Track>, query: String, limit: Int): List<Track> =
        TrackSearch.filterTracks(query, tracks.withIndex().toList()).map { it.value }.take(limit)

    /** The albums of [tracks] whose name or artist hold each word of [query], case and accents aside, at most [limit]. */
    fun matchAlbums(tracks: List<Track>, query: String, limit: Int): List<Album> {
        val words = fold(query).split(Regex("\\s+")).filter { it.isNotEmpty() }
        return LibraryIndexer.albumsOf(tracks)
            .filter { album -> fold("${album.name} ${album.artist.orEmpty()}").let { text -> words.all { it in text } } }
            .take(limit)
    }

    fun findArtistWithAlbums(tracks: List<Track>, name: String, facts: Map<String, ArtistFacts>): ArtistWithAlbums? =
        LibraryIndexer.artistWithAlbums(tracks, name, facts)

    private fun fold(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
}
