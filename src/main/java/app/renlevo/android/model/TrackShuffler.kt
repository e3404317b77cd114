/*
 * Builds shuffle queues from an in-memory track list: albums and artists are derived through
 * LibraryIndexer, filtered by the given ExclusionRules, and picked with the passed Random, so a
 * seeded Random repeats the result.
 */
package app.renlevo.android.model

import kotlin.random.Random

/** Shuffle-mode track pickers over the in-memory library. */
object TrackShuffler {
    fun getAllTracks(tracks: List<Track>): List<Track> = LibraryIndexer.wholeLibrary(tracks).tracks

    /**
     * Shuffles before filtering, then drops the current track and keeps at most 100, so an
     * excluded or current track never takes one of the 100 places.
     */
    fun pickTracks(
        allTracks: List<Track>,
        rules: ExclusionRules,
        currentTrackId: String?,
        random: Random = Random.Default,
    ): List<Track> =
        TrackFilter.withoutTrackId(rules.filterTracks(allTracks.shuffled(random)), currentTrackId)
            .take(100)

    fun pickRandomAlbumTracks(
        allTracks: List<Track>,
        rules: ExclusionRules,
        random: Random = Random.Default,
    ): List<Track> {
        val albums = rules.filterAlbums(LibraryIndexer.albumsOf(allTracks))
        val randomAlbum = albums.randomOrNull(random) ?: return emptyList()
        return LibraryIndexer.albumWithTracks(allTracks, randomAlbum.id)?.tracks ?: emptyList()
    }

    fun pickRandomArtistTracks(
        allTracks: List<Track>,
        rules: ExclusionRules,
        random: Random = Random.Default,
    ): List<Track> {
        val artists = LibraryIndexer.artists(allTracks)
            .filterNot { rules.excludesArtist(it.id, ExclusionKind.SHUFFLE) }
        val randomArtist = artists.randomOrNull(random) ?: return emptyList()
        val artistWithAlbums =
            LibraryIndexer.artistWithAlbums(allTracks, randomArtist.id)?.albums ?: emptyList()
        val albums = rules.filterAlbums(artistWithAlbums)
        // Album rules apply only after the artist is chosen; if all their albums are excluded, the
        // result is empty rather than another artist.
        val randomAlbum = albums.randomOrNull(random) ?: return emptyList()
        return LibraryIndexer.albumWithTracks(allTracks, randomAlbum.id)?.tracks ?: emptyList()
    }
}
