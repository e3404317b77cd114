package app.renlevo.android.api

import app.renlevo.android.model.Track
import app.renlevo.android.model.ArtistTitleMatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.cancellation.CancellationException

/**
 * Resolves cover art for artist/title pairs by searching the user's server. Results are
 * cached per artist+title.
 *
 * The lookup takes the search, coverUrl and optional Last.fm functions as parameters.
 */
class CoverLookup(
    private val search: suspend (query: String) -> List<Track>,
    private val coverUrl: suspend (coverArtId: String) -> String?,
    private val lastFm: (suspend (artist: String, title: String) -> String?)?,
) {
    private val cache = HashMap<String, RadioTrackArtwork?>()
    private val mutex = Mutex()

    /**
     * Returns the cover URL resolved by [resolveCover], or null when none was found.
     */
    suspend fun findCoverUrl(artist: String?, title: String): String? =
        resolveCover(artist, title)?.url

    /**
     * Tries an exact match on the server first (ignoring tracks whose album artist matches
     * the candidate artist), then Last.fm, then the first server match without that filter.
     */
    suspend fun resolveCover(artist: String?, title: String): RadioTrackArtwork? {
        // Blank input returns before the cache, so it is never stored.
        if (artist.isNullOrBlank() || title.isBlank()) return null
        // Case-insensitive key: "ABBA" and "Waterloo" give "abba|waterloo".
        val key = "${artist.lowercase()}|${title.lowercase()}"

        mutex.withLock {
            // Null results are cached too, so `in` is what tells a cached miss from an uncached
            // key. The lock is not held during the lookup, so two calls for the same key may both
            // search; the later write wins.
            if (key in cache) return cache[key]
        }

        var result: RadioTrackArtwork? = null
        var fallback: RadioTrackArtwork? = null
        val candidates = ArtistTitleMatcher.lookupCandidates(artist, title)

        for (candidate in candidates) {
            // A failed search counts as no results, so that candidate simply yields nothing.
            val tracks = runCatching { search("${candidate.artist} ${candidate.title}") }
                .onFailure { if (it is CancellationException) throw it }
                .getOrDefault(emptyList())

            val filtered = tracks.filter { track ->
                !ArtistTitleMatcher.matchesAlbumArtist(track, candidate.artist)
            }
            val exactMatch = ArtistTitleMatcher.findMatchingTrack(filtered, candidate.artist, candidate.title)
            val coverId = exactMatch?.coverArtId
            val exactUrl = coverId?.let { id -> runCatching { coverUrl(id) }.getOrNull() }
                ?.let { url -> RadioTrackArtwork(url, coverId) }

            if (exactUrl != null) {
                result = exactUrl
                break
            } else if (fallback == null) {
                val fb = ArtistTitleMatcher.findMatchingTrack(tracks, candidate.artist, candidate.title)
                val fbCover = fb?.coverArtId
                fallback = fbCover?.let { id -> runCatching { coverUrl(id) }.getOrNull() }
                    ?.let { url -> RadioTrackArtwork(url, fbCover) }
            }
        }

        val lfmCall = lastFm
        if (result == null && lfmCall != null) {
            for (candidate in candidates) {
                val lastFmUrl = runCatching { lfmCall(candidate.artist, candidate.title) }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
                // A Last.fm URL has no server cover id.
                result = lastFmUrl?.let { RadioTrackArtwork(it, coverArtId = null) }
                if (result != null) break
            }
        }
        if (result == null) {
            result = fallback
        }

        // A null result is stored as well, so later calls for this key skip every lookup.
        mutex.withLock { cache[key] = result }
        return result
    }

    companion object {
        /**
         * Build a [CoverLookup] wired to a [SubsonicApi] instance.
         */
        fun create(
            client: () -> SubsonicApi?,
            urlOf: (SubsonicApi, String) -> String,
            lastFm: (suspend (artist: String, title: String) -> String?)?,
        ): CoverLookup = CoverLookup(
            search = { query -> client()?.search(query, 0, 0, 10)?.tracks.orEmpty() },
            coverUrl = { id -> client()?.let { urlOf(it, id) } },
            lastFm = lastFm,
        )
    }
}
