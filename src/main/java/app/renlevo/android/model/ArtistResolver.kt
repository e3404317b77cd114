package app.renlevo.android.model

import kotlin.coroutines.cancellation.CancellationException

/**
 * Matches a plain artist-name string to an Artist on the server, using a
 * caller-supplied search. A name with no found match is NotOnServer.
 */
object ArtistResolver {

    sealed interface ArtistMatch {
        data class Open(val artist: Artist) : ArtistMatch
        data class NotOnServer(val name: String) : ArtistMatch
    }

    /**
     * A missing match still yields a value, NotOnServer, which carries the name exactly as given.
     */
    suspend fun resolveArtistMatch(name: String, search: suspend (String) -> SearchResults): ArtistMatch {
        val artist = resolveArtist(name, onResults = null, search = search)
        return if (artist != null) ArtistMatch.Open(artist) else ArtistMatch.NotOnServer(name)
    }

    /**
     * Resolves [name] to an Artist on the server, or null. Tries each name
     * variant in turn; a failed search counts as an empty result. When nothing
     * matches, calls [onResults] with the primary query and its search results.
     */
    suspend fun resolveArtist(
        name: String,
        onResults: ((String, SearchResults) -> Unit)? = null,
        search: suspend (String) -> SearchResults,
    ): Artist? {
        val variants = ArtistNames.artistVariants(name)
        // With no variants, return null before any search, and onResults is never called.
        val primary = variants.firstOrNull() ?: return null

        // A failed search becomes empty results, so the later variant searches still run.
        val r1 = runCatching { search(primary) }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: SearchResults()
        val exact1 = findArtistByName(primary, r1.artists)
            ?: findArtistInResults(r1, primary)
        if (exact1 != null) return exact1

        // Check the other variants against the primary results before issuing any further
        // searches.
        for (v in variants.drop(1)) {
            findArtistInResults(r1, v)?.let { return it }
        }
        for (v in variants.drop(1)) {
            // A failed variant search is skipped rather than ending the lookup.
            val r = runCatching { search(v) }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: continue
            findArtistByName(v, r.artists)?.let { return it }
            findArtistInResults(r, v)?.let { return it }
        }

        // Called only when nothing matched; it always receives the primary query and its results,
        // never a variant's.
        if (onResults != null) {
            onResults(primary, r1)
        }
        return null
    }

    /**
     * Returns items in [list] that are NOT by [artistId]/[artistName].
     *
     * [mapId] extracts the artist ID from an item. An item matches when its ID
     * equals a non-empty [artistId], or else when its normalized name equals the
     * normalized [artistName].
     */
    fun filterNotMatching(list: List<String>, artistId: String?, artistName: String, mapId: (String) -> String?): List<String> {
        return list.filterNot { item -> matchesArtist(item, mapId(item), artistId, artistName) }
    }

    private fun matchesArtist(item: String, itemId: String?, artistId: String?, artistName: String): Boolean {
        // An ID match needs a non-empty artistId. Differing IDs do not exclude the item; the
        // normalized name can still match.
        if (itemId != null && !artistId.isNullOrEmpty() && itemId == artistId) return true
        return normalize(item) == normalize(artistName)
    }

    /**
     * Finds an Artist in [results] whose credited name fuzzy-matches [name]
     * (edit distance ≤ 2 on normalized names). Checks album credits first, then
     * each track's album artists and credits. Only credits with a non-empty ID
     * are used.
     */
    fun findArtistInResults(results: SearchResults, name: String): Artist? {
        val key = normalize(name)
        // An empty key is rejected, or any name of two characters or fewer would be within
        // distance 2 of it.
        if (key.isEmpty()) return null
        for (album in results.albums) {
            findCreditMatch(key, album.credits, album.artist, album.artistId)?.let { return it }
        }
        for (track in results.tracks) {
            // The filter ensures id is non-null, which the !! below relies on.
            track.albumArtists.firstOrNull { !it.id.isNullOrEmpty() && isFuzzyMatch(key, it.name) }
                ?.let { credit -> return Artist(credit.id!!, credit.name) }
            findCreditMatch(key, track.credits, track.artist, track.artistId)?.let { return it }
        }
        return null
    }

    /**
     * Levenshtein edit distance — the minimum single-character insertions, deletions,
     * or substitutions to turn [s] into [s1].
     */
    fun editDistance(s: String, s1: String): Int {
        if (s == s1) return 0
        if (s.isEmpty()) return s1.length
        if (s1.isEmpty()) return s.length
        // Two rolling rows keep memory at O(s1.length). For example, "kitten" to "sitting" gives
        // 3.
        var prev = IntArray(s1.length + 1) { it }
        var curr = IntArray(s1.length + 1)
        for (i in 1..s.length) {
            curr[0] = i
            for (j in 1..s1.length) {
                val cost = if (s[i - 1] == s1[j - 1]) 0 else 1
                curr[j] = minOf(curr[j - 1] + 1, prev[j] + 1, prev[j - 1] + cost)
            }
            // After the swap, prev holds the finished row, so prev is the row read after the loop.
            val tmp = prev; prev = curr; curr = tmp
        }
        return prev[s1.length]
    }

    /**
     * Removes combining marks left by NFD. For example, "Beyoncé" normalizes to "beyonce".
     */
    private val DIACRITICS_PATTERN = Regex("\\p{M}+")

    /** Strips diacritics and lowercases for fuzzy name comparison. */
    fun normalize(s: String): String =
        java.text.Normalizer.normalize(s.trim().lowercase(), java.text.Normalizer.Form.NFD)
            .replace(DIACRITICS_PATTERN, "")

    /**
     * Whether [candidate] fuzzy-matches the already normalized [name] — edit
     * distance ≤ 2 between the normalized [candidate] and [name].
     */
    private fun isFuzzyMatch(name: String, candidate: String): Boolean =
        editDistance(normalize(candidate), name) <= 2

    /**
     * An exact case-insensitive name wins over a sameArtist match.
     */
    private fun findArtistByName(name: String, artists: List<Artist>): Artist? =
        artists.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: artists.firstOrNull { ArtistNames.sameArtist(name, it.name) }

    private fun findCreditMatch(
        key: String,
        credits: List<ArtistCredit>,
        artistName: String?,
        artistId: String?,
    ): Artist? {
        // When credits exist, they alone decide the match. The single artist fields are not
        // consulted, even if no credit matches.
        return if (credits.isNotEmpty()) {
            credits.firstOrNull { !it.id.isNullOrEmpty() && isFuzzyMatch(key, it.name) }
                ?.let { Artist(it.id!!, it.name) }
        } else if (artistName != null && !artistId.isNullOrEmpty() && isFuzzyMatch(key, artistName)) {
            Artist(artistId, artistName)
        } else null
    }
}
