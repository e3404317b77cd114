package app.renlevo.android.model

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.cancellation.CancellationException

/**
 * Pure-logic helpers for artist-scoped album and track lookups, kept free of
 * network and Android framework dependencies.
 */
object ArtistCatalogHelper {

    /**
     * Returns the set of album IDs referenced by any cached [Track] that carries a
     * credit for [artistId]. Tracks with a null or blank [Track.albumId] are skipped.
     */
    fun artistAlbumIds(tracks: List<Track>, artistId: String): Set<String> {
        val u = artistId.trim()
        if (u.isEmpty()) return emptySet()
        return buildSet {
            for (track in tracks) {
                if (!track.credits.any { it.id == u }) continue
                val id = track.albumId?.takeIf { it.isNotBlank() } ?: continue
                add(id)
            }
        }
    }

    /**
     * Filters [albums] to those attributed to artist [artistId]:
     * - Excludes albums already found via [artistAlbumIds].
     * - Keeps albums whose artist or credits name [artistId], or whose tracks
     *   list [artistId] as a contributor.
     * - Keeps albums none of whose tracks carry credits or contributors.
     */
    fun filterArtistAlbums(
        albums: List<Album>,
        tracks: List<Track>,
        artistId: String,
    ): List<Album> {
        val u = artistId.trim()
        val attributedAlbumIds = artistAlbumIds(tracks, u)
        val foreignAlbumIds = mutableSetOf<String>()
        val anyCreditedAlbumIds = mutableSetOf<String>()
        for (t in tracks) {
            val id = t.albumId?.takeIf { it.isNotBlank() } ?: continue
            if (t.contributors.isNotEmpty() || t.credits.isNotEmpty()) anyCreditedAlbumIds.add(id)
            if (t.contributors.any { it.id == u }) foreignAlbumIds.add(id)
        }
        return albums.filter { album ->
            when {
                // This check comes first, so an attributed album is dropped even when its artist
                // or credits match.
                album.id in attributedAlbumIds -> false
                album.artistId == u -> true
                album.credits.any { it.id == u } -> true
                album.id in foreignAlbumIds -> true
                // Albums with no credited track here, including albums with no tracks at all, are
                // kept.
                album.id !in anyCreditedAlbumIds -> true
                else -> false
            }
        }
    }

    /**
     * Returns the tracks listing [artistId] as a contributor, one per track id,
     * ordered by album name (case-insensitive), disc number and track number.
     */
    fun sortedArtistTracks(tracks: List<Track>, artistId: String): List<Track> {
        val u = artistId.trim()
        val seen = mutableSetOf<String>()
        // Because of short-circuiting, seen.add runs only for matching tracks, so the first
        // matching copy of an id is the one kept.
        val unique = tracks.filter { t ->
            t.contributors.any { it.id == u } && seen.add(t.id)
        }
        return unique.sortedWith(
            compareBy<Track> { (it.album ?: "").lowercase() }
                .thenBy { it.discNumber ?: 0 }
                .thenBy { it.trackNumber ?: 0 }
        )
    }

    // ------------------------------------------------------------------ //
    // Comparators                                                        //
    // ------------------------------------------------------------------ //

    /** Breaks ties of [base] by disc number. */
    class DiscOrderComparator(private val base: Comparator<Track>) : Comparator<Track> {
        override fun compare(a: Track, b: Track): Int {
            val primary = base.compare(a, b)
            if (primary != 0) return primary
            // A missing disc number counts as 0 and sorts before disc 1.
            return compareValues(a.discNumber ?: 0, b.discNumber ?: 0)
        }
    }

    /** Breaks ties of [base] by track number. */
    class TrackOrderComparator(private val base: Comparator<Track>) : Comparator<Track> {
        override fun compare(a: Track, b: Track): Int {
            val primary = base.compare(a, b)
            if (primary != 0) return primary
            return compareValues(a.trackNumber ?: 0, b.trackNumber ?: 0)
        }
    }

    /** Orders tracks by album name, ignoring case. */
    class AlbumNameComparator : Comparator<Track> {
        override fun compare(a: Track, b: Track): Int =
            compareValues((a.album ?: "").lowercase(), (b.album ?: "").lowercase())
    }

    /** Year descending (missing years last), then name ascending. */
    private val albumYearNameOrder = compareByDescending<Album> { it.year ?: Int.MIN_VALUE }
        .thenBy { it.name.lowercase() }

    /**
     * Albums whose credited tracks reference [artistId] but which are neither in
     * [excludeAlbumIds] nor matched by [albumKey] in [knownAlbums]. Deduplicated by
     * [albumKey] and sorted by year descending, then name.
     */
    fun findArtistAlbums(
        artistId: String,
        tracks: List<Track>,
        albums: List<Album>,
        excludeAlbumIds: Set<String>,
        knownAlbums: List<Album>,
    ): List<Album> {
        val u = artistId.trim()
        if (u.isEmpty()) return emptyList()
        val byId = albums.associateBy { it.id }
        val knownKeys = knownAlbums.mapTo(HashSet()) { albumKey(it) }
        val foundById = mutableMapOf<String, Album>()
        val foundKeys = mutableSetOf<String>()

        for (track in tracks) {
            if (!track.credits.any { it.id == u }) continue
            val albumId = track.albumId?.takeIf { it.isNotBlank() } ?: continue
            if (albumId in excludeAlbumIds) continue
            // An id that is already found is skipped before any album is looked up or built for
            // it.
            if (foundById.containsKey(albumId)) continue
            // Albums absent from albums are built from the crediting track, so they can still be
            // matched and returned.
            val album = byId[albumId] ?: albumFromTrack(albumId, track)
            val key = albumKey(album)
            if (key in knownKeys) continue
            // Different ids with the same key count as one album, and the first one met in track
            // order is kept.
            if (foundKeys.add(key)) {
                foundById[albumId] = album
            }
        }
        return foundById.values.sortedWith(albumYearNameOrder)
    }

    /**
     * Tracks in [tracks] whose credits reference [artistId], excluding tracks whose
     * album is in [excludeAlbumIds] or matched by [albumKey] in [techPreviewAlbums].
     * When several album ids share a key, only the tracks of the first one are kept.
     * Sorted by album name, disc number and track number.
     */
    fun findArtistTracks(
        artistId: String,
        tracks: List<Track>,
        excludeAlbumIds: Set<String>,
        techPreviewAlbums: List<Album>,
    ): List<Track> {
        val u = artistId.trim()
        if (u.isEmpty()) return emptyList()
        val knownKeys = techPreviewAlbums.mapTo(HashSet()) { albumKey(it) }
        val albumIdByKey = mutableMapOf<String, String>()
        val result = ArrayList<Track>()
        for (track in tracks) {
            if (!track.credits.any { it.id == u }) continue
            val albumId = track.albumId?.takeIf { it.isNotBlank() } ?: continue
            if (albumId in excludeAlbumIds) continue
            // Only name, artist and year feed albumKey, so the other album fields are left unset.
            // The artist falls back from albumArtist to artist, as in albumFromTrack.
            val tempAlbum = Album(
                id = albumId,
                name = track.album ?: "",
                artist = track.albumArtist ?: track.artist,
                year = track.year,
            )
            val key = albumKey(tempAlbum)
            if (key in knownKeys) continue
            // The first album id seen for a key claims it. If "a1" and "a2" share a key, only a1's
            // tracks are kept, including any of a1's tracks that come after a2's.
            val mappedId = albumIdByKey.getOrPut(key) { albumId }
            if (mappedId != albumId) continue
            result.add(track)
        }
        // Album name is compared first, disc number breaks its ties, and track number breaks the
        // remaining ones. This is the same order as sortedArtistTracks.
        val order = TrackOrderComparator(DiscOrderComparator(AlbumNameComparator()))
        return result.sortedWith(order)
    }

    /**
     * Albums of [albums] without a source, not in [excludeAlbumIds] and not
     * referenced by any of [tracks].
     */
    fun excludeKnownAlbums(
        albums: List<Album>,
        tracks: List<Track>,
        excludeAlbumIds: Set<String>,
    ): List<Album> {
        val trackAlbumIds = tracks.mapNotNullTo(HashSet()) { it.albumId }
        return albums.filter { album ->
            AlbumSource.of(album) == null && album.id !in excludeAlbumIds && album.id !in trackAlbumIds
        }
    }

    /**
     * Appends the tracks of up to 25 albums from [excludeKnownAlbums] to [results].
     * Albums whose fetch fails are skipped.
     */
    suspend fun expandSearchResults(
        results: SearchResults,
        excludeAlbumIds: Set<String>,
        fetchTracks: suspend (String) -> List<Track>,
    ): SearchResults {
        // The limit of 25 counts only albums that pass the filter, and they are taken in the order
        // of results.albums.
        val candidates = excludeKnownAlbums(results.albums, results.tracks, excludeAlbumIds)
            .take(25)
        // With nothing to fetch, the same instance is returned unchanged.
        if (candidates.isEmpty()) return results

        // The new tracks go into a copy, and the fetched tracks are appended after the existing
        // ones.
        val combined = ArrayList(results.tracks)
        for (album in candidates) {
            // This checks for cancellation before each fetch, so the loop stops even when
            // fetchTracks returns without suspending.
            currentCoroutineContext().ensureActive()
            try {
                combined.addAll(fetchTracks(album.id))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed album leaves the other results intact.
            }
        }
        return results.copy(tracks = combined)
    }

    /** True when a search's [songCount] reached the 200 songs it asks for. */
    fun isSearchExhausted(songCount: Int) = songCount >= 200

    /** True when [code] is in the 2xx range. */
    fun isSuccessStatus(code: Int) = code in 200..299

    /** Key of name, artist and year, used to spot the same album under different ids. */
    fun albumKey(album: Album) =
        "${normalizeKey(album.name)}|${normalizeKey(album.artist ?: "")}|${album.year ?: ""}"

    private fun normalizeKey(s: String) = s.trim().lowercase()

    private fun albumFromTrack(id: String, track: Track): Album =
        Album(
            id = id,
            name = track.album ?: "",
            artist = track.albumArtist ?: track.artist,
            artistId = track.albumArtistId,
            coverArtId = track.coverArtId,
            year = track.year,
        )
}
