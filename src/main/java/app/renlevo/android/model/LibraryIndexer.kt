/*
 * Derives browse views (artists, composer artists, albums, genres and starred results) from a flat
 * in-memory track list, keeping no state between calls. Every grouping rests on keys read from
 * track fields: the album key comes from album id, then album name, and the artist key from
 * album-artist id, album-artist name, artist id, then artist name, with fixed placeholders when
 * all are blank. Albums come from grouping tracks by album key and folding each group through
 * toAlbum. Artist lookups try the artist key, then a name match, then composer credits. Optional
 * facts maps add cover art and sort names, looked up by key and then by display name.
 */
package app.renlevo.android.model

object LibraryIndexer {
    /**
     * The first track seen for each artist key supplies the display name. Tracks whose
     * album-artist and artist names are both blank are dropped here, even when they carry an id.
     * Album and song counts rescan the whole list for each artist. For example, two tracks with
     * album-artist id "a1" on one album give albumCount 1 and songCount 2.
     */
    fun artists(tracks: List<Track>, facts: Map<String, ArtistFacts> = emptyMap()): List<Artist> {
        return tracks
            .mapNotNull { track ->
                track.albumArtistNameOf()?.let { displayName ->
                    track.artistKeyOf() to displayName
                }
            }
            .distinctBy { (key) -> key }
            .map { (artistKey, displayName) ->
                val factsEntry = facts[artistKey] ?: facts[displayName]
                Artist(
                    id = artistKey,
                    name = displayName,
                    albumCount = tracks.albumKeysForArtist(artistKey).size,
                    songCount = tracks.count { it.artistKeyOf() == artistKey },
                    coverArtId = factsEntry?.coverArtId,
                    sortName = factsEntry?.sortName,
                )
            }
            .sortedBy { it.sortKey.lowercase() }
    }

    /**
     * Yields one artist per composer key. Credits with blank names are skipped even when they have
     * an id, and songCount is left at the Artist default.
     */
    fun composerArtists(
        tracks: List<Track>,
        facts: Map<String, ArtistFacts>,
    ): List<Artist> {
        return tracks
            .flatMap { track -> track.composers.map { composer -> track to composer } }
            .filter { (_, composer) -> composer.name.isNotBlank() }
            .groupBy { (_, composer) -> composer.key() }
            .map { (key, entries) ->
                val composer = entries.first().second
                val displayName = composer.name.trim()
                val factsEntry = facts[key] ?: facts[displayName]
                Artist(
                    id = key,
                    name = displayName,
                    albumCount = entries.map { (track, _) -> track.albumKeyOf() }.toSet().size,
                    coverArtId = factsEntry?.coverArtId,
                    sortName = factsEntry?.sortName,
                )
            }
            .sortedBy { it.sortKey.lowercase() }
    }

    // A credit's id when present, otherwise its trimmed name.
    private fun ArtistCredit.key(): String {
        return id.nonBlankOrNull() ?: name.trim()
    }

    /**
     * A composer matches when its key equals artistKey exactly, or when its trimmed name equals
     * artistKey ignoring case.
     */
    private fun Track.trackHasArtist(artistKey: String): Boolean =
        composers.any { it.key() == artistKey || it.name.trim().equals(artistKey, ignoreCase = true) }

    fun albumsOf(tracks: List<Track>): List<Album> {
        return tracks.groupBy { it.albumKeyOf() }
            .mapNotNull { (key, groupedTracks) -> groupedTracks.toAlbum(key) }
            .sortedBy { it.name.lowercase() }
    }

    fun sortedAlbums(
        tracks: List<Track>,
        sortType: AlbumSortType,
        size: Int,
    ): List<Album> {
        val albums = albumsOf(tracks)
        // STARRED filters without re-sorting, so it keeps the name order from albumsOf. NEWEST
        // puts albums without a year last.
        val sorted = when (sortType) {
            AlbumSortType.RANDOM -> albums.shuffled()
            AlbumSortType.NEWEST -> albums.sortedByDescending { it.year ?: Int.MIN_VALUE }
            AlbumSortType.STARRED -> albums.filter { it.starredAt != null }
            AlbumSortType.ALPHABETICAL_BY_ARTIST -> albums.sortedWith(
                Comparator<Album> { a, b -> NaturalOrder.naturalCompare(a.artist, b.artist) }
                    .thenComparator { a, b -> NaturalOrder.naturalCompare(a.sortKey, b.sortKey) },
            )
            AlbumSortType.ALPHABETICAL_BY_ARTIST_YEAR -> AlbumGrouper.sortByArtistAndGroup(albums)
            AlbumSortType.BY_RELEASE_DATE_OLDEST -> {
                // The non-null assertion throws if this sort type returns no year range.
                val range = sortType.getYearRange()!!
                val (fromYear, toYear) = range
                albums
                    .filter { (it.year ?: 0) in fromYear..toYear }
                    .sortedWith(
                        compareBy<Album> { it.sortableDate ?: it.year!! * 10000 }
                            .thenComparator { a, b -> NaturalOrder.naturalCompare(a.sortKey, b.sortKey) },
                    )
            }
            else -> albums
        }
        // take throws IllegalArgumentException for a negative size.
        return sorted.take(size)
    }

    fun albumsByGenre(
        tracks: List<Track>,
        genre: String,
        size: Int,
    ): List<Album> {
        // Albums qualify if any of their tracks matches the genre. The album is then built from
        // all of its tracks, not only the matching ones.
        val albumKeys = tracks
            .filter { it.hasGenre(genre) }
            .mapTo(HashSet()) { it.albumKeyOf() }
        if (albumKeys.isEmpty()) return emptyList()
        return albumsOf(tracks.filter { it.albumKeyOf() in albumKeys }).take(size)
    }

    fun albumWithTracks(
        tracks: List<Track>,
        albumKey: String,
    ): AlbumWithTracks? {
        val albumTracks = tracks.filter { it.albumKeyOf() == albumKey }
        if (albumTracks.isEmpty()) return null
        val album = albumTracks.toAlbum(albumKey) ?: return null
        // Tracks without a disc number count as disc 1, tracks without a track number sort last on
        // their disc, and the title breaks ties.
        return AlbumWithTracks(
            album = album,
            tracks = albumTracks.sortedWith(compareBy<Track>({ it.discNumber ?: 1 }, { it.trackNumber ?: Int.MAX_VALUE }, { it.title.lowercase() })),
        )
    }

    fun artistWithAlbums(
        tracks: List<Track>,
        artistKey: String,
        facts: Map<String, ArtistFacts> = emptyMap(),
    ): ArtistWithAlbums? {
        // Falls back to a case-insensitive match on the artist or album-artist name when no
        // track's derived key equals artistKey.
        val artistTracks = tracks.filter { it.artistKeyOf() == artistKey }
            .ifEmpty { tracks.filter { it.artist.equals(artistKey, ignoreCase = true) || it.albumArtist.equals(artistKey, ignoreCase = true) } }
        if (artistTracks.isEmpty()) {
            // Only when neither match finds any track are composer credits searched.
            return artistWithAlbumsFromComposerTracks(tracks, artistKey, facts)
        }
        // When artists() finds no matching id or name, an artist is built from the first track
        // whose plain artist name matches. The lookup returns null when neither step finds one.
        val artist = artists(artistTracks, facts).firstOrNull { it.id == artistKey || it.name.equals(artistKey, ignoreCase = true) }
            ?: artistTracks.firstOrNull { it.artist.equals(artistKey, ignoreCase = true) }?.let { track ->
                val displayName = track.artist.nonBlankOrNull() ?: artistKey
                val factsEntry = facts[artistKey] ?: facts[displayName]
                Artist(
                    id = track.artistId.nonBlankOrNull() ?: artistKey,
                    name = displayName,
                    albumCount = artistTracks.map { it.albumKeyOf() }.toSet().size,
                    songCount = artistTracks.size,
                    coverArtId = factsEntry?.coverArtId,
                    sortName = factsEntry?.sortName,
                )
            }
            ?: return null
        // Albums with a year come first, newest first, then by name.
        return ArtistWithAlbums(
            artist = artist,
            albums = albumsOf(artistTracks).sortedWith(
                compareBy<Album>(
                    { it.year == null },
                    { -(it.year ?: 0) },
                    { it.name.lowercase() },
                ),
            ),
        )
    }

    private fun artistWithAlbumsFromComposerTracks(
        tracks: List<Track>,
        artistKey: String,
        facts: Map<String, ArtistFacts>,
    ): ArtistWithAlbums? {
        // Selects the tracks where this artist appears only as a composer.
        val artistTracks = tracks.filter { it.trackHasArtist(artistKey) }
        if (artistTracks.isEmpty()) return null
        val artist = composerArtists(artistTracks, facts).firstOrNull { it.id == artistKey || it.name.equals(artistKey, ignoreCase = true) } ?: return null
        // Besides their albums, the composer's tracks are listed as contributedSongs in disc and
        // track order.
        return ArtistWithAlbums(
            artist = artist,
            albums = albumsOf(artistTracks).sortedWith(
                compareBy<Album>(
                    { it.year == null },
                    { -(it.year ?: 0) },
                    { it.name.lowercase() },
                ),
            ),
            contributedSongs = artistTracks.sortedWith(
                compareBy<Track>({ it.discNumber ?: 1 }, { it.trackNumber ?: Int.MAX_VALUE }, { it.title.lowercase() }),
            ),
        )
    }

    /**
     * Genres are merged ignoring case, and the first spelling seen becomes the display name.
     */
    fun genres(tracks: List<Track>): List<Genre> {
        val names = mutableMapOf<String, String>()
        val trackCounts = HashMap<String, Int>()
        val albumKeys = HashMap<String, MutableSet<String>>()
        tracks.forEach { track ->
            track.genresOf().forEach { genre ->
                val key = genre.lowercase()
                names.getOrPut(key) { genre }
                // Each genre entry on a track adds one to the song count.
                trackCounts[key] = (trackCounts[key] ?: 0) + 1
                albumKeys.getOrPut(key) { HashSet() }.add(track.albumKeyOf())
            }
        }
        // Both counts always have an entry for each key in names, so they are non-null in
        // practice.
        return names.map { (key, name) ->
            Genre(
                name = name,
                songCount = trackCounts[key],
                albumCount = albumKeys[key]?.size,
            )
        }.sortedBy { it.name.lowercase() }
    }

    fun tracksByGenre(
        tracks: List<Track>,
        genre: String,
        size: Int,
    ): List<Track> {
        return tracks
            .filter { it.hasGenre(genre) }
            .sortedWith(compareBy<Track>({ it.discNumber ?: 1 }, { it.trackNumber ?: Int.MAX_VALUE }, { it.title.lowercase() }))
            .take(size)
    }

    /** The whole library: every artist, album and track of [tracks]. */
    fun wholeLibrary(tracks: List<Track>): SearchResults = SearchResults(artists(tracks), albumsOf(tracks), tracks)

    /**
     * Artists come only from starred tracks, so their song counts cover starred tracks only. An
     * album counts as starred when any of its tracks is, because toAlbum takes the first non-null
     * starredAt.
     */
    fun searchResults(tracks: List<Track>): SearchResults {
        val starredTracks = tracks.filter { it.starredAt != null }
        return SearchResults(
            artists = artists(starredTracks),
            albums = albumsOf(tracks).filter { it.starredAt != null },
            tracks = starredTracks.sortedBy { it.title.lowercase() },
        )
    }

    /**
     * Tracks with neither album id nor album name all fall into one shared "unknown-album" group.
     */
    private fun Track.albumKeyOf(): String {
        return albumId.nonBlankOrNull() ?: album.nonBlankOrNull() ?: "unknown-album"
    }

    private fun Track.albumArtistNameOf(): String? {
        return albumArtist.nonBlankOrNull() ?: artist.nonBlankOrNull()
    }

    /**
     * Ids and names share one key space, so an id string and a name string that are equal produce
     * the same key.
     */
    private fun Track.artistKeyOf(): String {
        return albumArtistId.nonBlankOrNull()
            ?: albumArtist.nonBlankOrNull()
            ?: artistId.nonBlankOrNull()
            ?: artist.nonBlankOrNull()
            ?: "unknown-artist"
    }

    private fun List<Track>.albumKeysForArtist(artistKey: String): Set<String> {
        return filter { it.artistKeyOf() == artistKey }
            .map { it.albumKeyOf() }
            .toSet()
    }

    private fun List<Track>.toAlbum(albumKey: String): Album? {
        // An empty group yields null, which albumsOf drops.
        val first = firstOrNull() ?: return null
        // Prefer an album artist; otherwise the most frequent track artist.
        val displayArtist = firstNotNullOfOrNull { it.albumArtist.nonBlankOrNull() }
            ?: mapNotNull { it.artist.nonBlankOrNull() }
                .groupingBy { it }
                .eachCount()
                .maxByOrNull { it.value }
                ?.key
        return Album(
            id = albumKey,
            name = first.album.nonBlankOrNull() ?: first.title,
            artist = displayArtist,
            artistId = if (firstNotNullOfOrNull { it.albumArtist.nonBlankOrNull() } != null) {
                firstNotNullOfOrNull { it.albumArtistId.nonBlankOrNull() } ?: displayArtist
            } else {
                firstOrNull { it.artist == displayArtist }?.artistId
            },
            coverArtId = firstNotNullOfOrNull { it.coverArtId },
            year = firstNotNullOfOrNull { it.year },
            genre = firstNotNullOfOrNull { it.genre },
            genres = GenreCollector.dedupeGenres(flatMap { it.genresOf() }),
            songCount = size,
            duration = sumOf { it.duration ?: 0 }.takeIf { it > 0 },
            starredAt = firstNotNullOfOrNull { it.starredAt },
            playCount = mapNotNull { it.playCount }.maxOrNull(),
        )
    }

    private fun Track.genresOf(): List<String> = GenreCollector.genresOf(this)

    private fun Track.hasGenre(genre: String): Boolean = GenreMatcher.containsGenre(genresOf(), genre)

    /**
     * Whitespace-only strings are treated as absent.
     */
    private fun String?.nonBlankOrNull(): String? {
        return this?.takeIf { it.isNotBlank() }
    }
}
