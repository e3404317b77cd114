package app.renlevo.android.model

import kotlin.random.Random

/**
 * Shaping for the random track sampler. Everything here is deterministic
 * given the caller's [Random].
 */
object TrackSampler {

    /**
     * [this] albums grouped into [Artist] entries.
     */
    fun List<Album>.extractArtists(): List<Artist> =
        ArtistGrouper.groupArtists(this)

    /**
     * The [albums] that belong to [artist]: matched by `artistId`, with a
     * name-match fallback for albums that carry no `artistId`.
     */
    fun filterAlbumsByArtist(artist: Artist, albums: List<Album>): List<Album> =
        albums.filter { it.artistId == artist.id || (it.artistId == null && it.artist == artist.name) }

    /**
     * Shuffles [albums] with [random], loads up to 500 of their tracks through
     * [TrackBatchLoader.loadTracks] using [fetchTracks], then shuffles the loaded
     * tracks again and keeps at most 500 of them.
     */
    suspend fun fetchRandomSample(
        albums: List<Album>,
        random: Random = Random.Default,
        fetchTracks: suspend (String) -> List<Track>,
    ): List<Track> {
        // Shuffling the albums first means the 500-track limit cuts off a different set of albums
        // on each call, not always the ones at the front of the list.
        val buffer = TrackBatchLoader.loadTracks(albums.shuffled(random), 500, fetchTracks).tracks
        // The second shuffle breaks up any per-album grouping in the loaded buffer, and take(500)
        // keeps the cap whatever count the loader returns.
        return buffer.shuffled(random).take(500)
    }

    /**
     * Shuffles [this] with [random] and keeps at most 500 tracks.
     */
    fun List<Track>.pickRandomTracks(random: Random = Random.Default): List<Track> =
        shuffled(random).take(500)
}
