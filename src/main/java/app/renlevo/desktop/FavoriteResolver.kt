/*
 * Decides whether song, album and artist rows show as starred, and rebuilds search results so that
 * starred items appear in them. The three per-row checks and resolveFavoriteState all go through
 * mergedStarredMap, which turns one kind's pending queue into an id-to-flag map and adds completed
 * changes when no results are loaded. The first applyFavorites puts loaded favorites that the
 * search did not return, ordered by sortByQueueTime, ahead of the result items that stay starred.
 * The second applyFavorites only filters a source by starred ids. Nothing is kept between calls,
 * so every input is passed in.
 */
package app.renlevo.desktop

import app.renlevo.android.api.FavoriteKind
import app.renlevo.android.api.FavoriteMerger
import app.renlevo.android.api.PendingFavorite
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track

/**
 * Favorite resolution for the desktop app. Decides which `starred` flag wins
 * for a search-result row, and merges pending and completed favorite changes
 * into search results, placing newly-starred items that search did not
 * return ahead of the returned ones, most recently queued first.
 */
object FavoriteResolver {
    /**
     * Builds a per-item id -> requested starred state map from the pending
     * queue entries of a given [kind].
     */
    fun starredByItemId(kind: FavoriteKind, pending: List<PendingFavorite>): Map<String, Boolean> =
        pending.filter { it.kind == kind }.associate { it.itemId to it.starred }

    /**
     * Returns the ids of [kind] loaded in [results] (or the empty state when
     * there are none), carrying the merged starred overrides for that kind.
     */
    fun resolveFavoriteState(
        kind: FavoriteKind,
        results: SearchResults?,
        pending: List<PendingFavorite>,
        completed: Map<String, Boolean>,
    ): FavoriteIds {
        // With no results there are no loaded ids, so the state starts from FavoriteIds.Empty.
        val loaded = results?.let { FavoriteIds.fromLoadedIds(idsForKind(kind, it)) } ?: FavoriteIds.Empty
        // The override map replaces the pending field on the loaded state, whether or not results
        // exist.
        return loaded.copy(pending = mergedStarredMap(kind, results, pending, completed))
    }

    /**
     * Map plus lets the right-hand side win on duplicate keys, so pending entries override
     * completed ones. For example, completed {a:true, b:true} with pending {a:false} gives
     * {a:false, b:true}.
     */
    private fun mergedStarredMap(
        kind: FavoriteKind,
        results: SearchResults?,
        pending: List<PendingFavorite>,
        completed: Map<String, Boolean>,
    ): Map<String, Boolean> = if (results == null && completed.isNotEmpty()) {
        // Without search results, keep completed stars; pending entries take precedence.
        completed + starredByItemId(kind, pending)
    } else {
        // Once results are loaded, completed changes are dropped here and only queued requests
        // override.
        starredByItemId(kind, pending)
    }

    /**
     * The override is null when the track has no entry; the result-membership test and the track's
     * own flag go to resolveFlag as separate inputs, with active telling whether results exist.
     */
    fun isTrackStarred(
        track: Track,
        results: SearchResults?,
        pending: List<PendingFavorite>,
        completed: Map<String, Boolean>,
    ): Boolean = FavoriteMerger.resolveFlag(
        liveFlag = mergedStarredMap(FavoriteKind.SONG, results, pending, completed)[track.id],
        active = results != null,
        whenTrue = results?.tracks?.any { it.id == track.id } == true,
        whenFalse = track.isStarred,
    )

    /**
     * Because any() on non-null results yields a Boolean, album.isStarred is reached only when
     * results is null. The artist check below follows the same pattern.
     */
    fun isAlbumStarred(
        album: Album,
        results: SearchResults?,
        pending: List<PendingFavorite>,
        completed: Map<String, Boolean>,
    ): Boolean = FavoriteMerger.resolveFlagWithDefault(
        liveFlag = mergedStarredMap(FavoriteKind.ALBUM, results, pending, completed)[album.id],
        fallback = results?.albums?.any { it.id == album.id } ?: album.isStarred,
    )

    fun isArtistStarred(
        artist: Artist,
        results: SearchResults?,
        pending: List<PendingFavorite>,
        completed: Map<String, Boolean>,
    ): Boolean = FavoriteMerger.resolveFlagWithDefault(
        liveFlag = mergedStarredMap(FavoriteKind.ARTIST, results, pending, completed)[artist.id],
        fallback = results?.artists?.any { it.id == artist.id } ?: artist.isStarred,
    )

    fun applyFavorites(
        results: SearchResults,
        pendingSongFavorites: List<PendingFavorite>,
        pendingFavoriteRequests: List<PendingFavorite>,
        loadedFavorites: SearchResults?,
        completedStarred: (FavoriteKind) -> Map<String, Boolean> = { emptyMap() },
    ): SearchResults {
        // Song ids start from every track in the results and are merged with both pending queues
        // before completed changes are applied.
        val persistedStarredSongIds = FavoriteMerger.mergeStarred(
            results.tracks.map { it.id }.toSet(),
            pendingSongFavorites,
            pendingFavoriteRequests,
        )
        val observedSongIds = FavoriteMerger.applyStarChanges(
            persistedStarredSongIds,
            completedStarred(FavoriteKind.SONG),
        )
        // Tracks that the search returned are excluded here so that none appears twice once the
        // lists are joined.
        val resultTrackIds = results.tracks.map { it.id }.toSet()
        val persistedTopTracks = loadedFavorites?.tracks.orEmpty()
            .filter { it.id in observedSongIds && it.id !in resultTrackIds }
            .sortByQueueTime(FavoriteKind.SONG, pendingFavoriteRequests, Track::id)
        // Loaded favorites come first, then result tracks in their own order, keeping only ids in
        // observedSongIds.
        val mergedTops = (persistedTopTracks + results.tracks.filter { it.id in observedSongIds })

        // Here completed changes override pending ones on the same id, which is the reverse of
        // mergedStarredMap.
        val albumStarred = starredByItemId(FavoriteKind.ALBUM, pendingFavoriteRequests) +
            completedStarred(FavoriteKind.ALBUM)
        val resultAlbumIds = results.albums.map { it.id }.toSet()
        // A loaded album is added only with an explicit true, so an album with no entry is not
        // added.
        val persistedAlbums = loadedFavorites?.albums.orEmpty()
            .filter { it.id !in resultAlbumIds && albumStarred[it.id] == true }
            .sortByQueueTime(FavoriteKind.ALBUM, pendingFavoriteRequests, Album::id)
        // Result albums go through resolveFlagWithDefault with true as the second argument, and
        // their order is kept.
        val mergedAlbums = (persistedAlbums + results.albums.filter { FavoriteMerger.resolveFlagWithDefault(albumStarred[it.id], true) })

        val artistStarred = starredByItemId(FavoriteKind.ARTIST, pendingFavoriteRequests) +
            completedStarred(FavoriteKind.ARTIST)
        val resultArtistIds = results.artists.map { it.id }.toSet()
        val persistedArtists = loadedFavorites?.artists.orEmpty()
            .filter { it.id !in resultArtistIds && artistStarred[it.id] == true }
            .sortByQueueTime(FavoriteKind.ARTIST, pendingFavoriteRequests, Artist::id)
        val mergedArtists = (persistedArtists + results.artists.filter { FavoriteMerger.resolveFlagWithDefault(artistStarred[it.id], true) })

        // The returned results hold only these three rebuilt lists.
        return SearchResults(artists = mergedArtists, albums = mergedAlbums, tracks = mergedTops)
    }

    /**
     * The [source]'s songs, albums and artists among the starred items given, in the source's
     * order (PlayModeStarter's Favorites); no artists where [starredArtistIds] is null.
     */
    fun applyFavorites(
        source: SearchResults,
        starredIds: List<Track>,
        starredAlbumIds: List<Track>,
        starredArtistIds: List<Track>?,
    ): SearchResults {
        // Sets make each membership test a lookup, and duplicate ids collapse.
        val songIds = starredIds.map { it.id }.toSet()
        val albumIds = starredAlbumIds.map { it.id }.toSet()
        val artistIds = starredArtistIds.orEmpty().map { it.id }.toSet()
        return SearchResults(
            artists = source.artists.filter { it.id in artistIds },
            albums = source.albums.filter { it.id in albumIds },
            tracks = source.tracks.filter { it.id in songIds },
        )
    }

    /**
     * Because this when is an expression, it must cover every FavoriteKind value.
     */
    private fun idsForKind(kind: FavoriteKind, results: SearchResults): Set<String> = when (kind) {
        FavoriteKind.SONG -> results.tracks.map { it.id }.toSet()
        FavoriteKind.ALBUM -> results.albums.map { it.id }.toSet()
        FavoriteKind.ARTIST -> results.artists.map { it.id }.toSet()
    }

    /** Sorts by the queue time of the pending entry for each item, newest first. */
    private fun <T> List<T>.sortByQueueTime(
        kind: FavoriteKind,
        pendingFavoriteRequests: List<PendingFavorite>,
        idOf: (T) -> String,
    ): List<T> {
        // If an item is queued twice, associate keeps the later entry in list order.
        val timesById = pendingFavoriteRequests
            .filter { it.kind == kind }
            .associate { it.itemId to it.queuedAtMs }
        // Comparing b to a sorts newest first, and items without a queue time get Long.MIN_VALUE
        // so they sort last. For example, a=100, b=300 and c missing give b, a, c. sortedWith is
        // stable, so ties keep their input order.
        return sortedWith(Comparator { a, b ->
            (timesById[idOf(b)] ?: Long.MIN_VALUE) compareTo (timesById[idOf(a)] ?: Long.MIN_VALUE)
        })
    }
}
