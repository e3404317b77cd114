package app.renlevo.android.model

/**
 * Artist filtering for playlists. A playlist is "by" an artist when it contains at least one track
 * by them; [rankPlaylistsByMatches] then orders those playlists by how many of the artist's tracks
 * they hold (most-featured first).
 */
object PlaylistFilter {

    /**
     * True when [track] is by the artist whose key is [artistId] / labelled [artistName]. Keys on the
     * stable contributor id; a track with no contributor ids falls back to display-name matching.
     */
    fun matchesArtist(track: Track, artistId: String, artistName: String?): Boolean {
        val primary = track.artistId.orEmpty()
        // Empty contributor ids are dropped, so credits holding only empty ids still leave the
        // track on the name fallback.
        val contributorIds = track.credits.mapNotNull { it.id?.takeIf(String::isNotEmpty) }
        // A track with any id matches by id only, and its display name is ignored even when it
        // equals artistName.
        return if (primary.isNotEmpty() || contributorIds.isNotEmpty()) {
            primary == artistId || artistId in contributorIds
        } else {
            // A null or empty artistName never matches here, so tracks without ids then never
            // count.
            !artistName.isNullOrEmpty() && track.artist == artistName
        }
    }

    /**
     * Keeps only the playlists containing at least one track by the artist, ranked by how many of the
     * artist's tracks each holds (most-featured first), then by name, then by id. Works entirely off
     * the given [trackLists]; playlists without an entry there are dropped.
     */
    fun rankPlaylistsByMatches(
        playlists: List<Playlist>,
        trackLists: Map<String, List<Track>>,
        artistId: String,
        artistName: String?,
    ): List<Playlist> = playlists
        .distinctBy { it.id }
        .mapNotNull { playlist ->
            val tracks = trackLists[playlist.id] ?: return@mapNotNull null
            // Counting distinct track ids means a track listed twice in one playlist adds only 1
            // to its rank.
            val matching = tracks.filter { matchesArtist(it, artistId, artistName) }.distinctBy { it.id }.size
            if (matching > 0) playlist to matching else null
        }
        .sortedWith(compareByDescending<Pair<Playlist, Int>> { it.second }
            .thenComparator { a, b -> SortKeyComparator.naturalCompare(a.first.name, b.first.name) }
            .thenBy { it.first.id })
        .map { it.first }
}
