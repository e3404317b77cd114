package app.renlevo.android.model

/**
 * Track matching helpers: title normalization and matching of library tracks against
 * an artist/title pair.
 */
object ArtistTitleMatcher {
    fun trimOrEmpty(s: String?): String = s?.trim().orEmpty()

    /** The search that finds a song of [title]: the title itself, trimmed. */
    fun buildSearchQuery(title: String?): String = trimOrEmpty(title)

    fun findTrack(tracks: List<Track>, title: String?, artist: String?): Track? {
        val title = trimOrEmpty(title)
        // A blank title never matches, whatever the artist.
        if (title.isEmpty()) {
            return null
        }
        // The first match in list order wins, and titles compare trimmed and case-insensitively.
        return tracks.firstOrNull { track ->
            track.title.trim().equals(title, ignoreCase = true) && hasArtist(artist, track)
        }
    }

    /**
     * A null or blank artist matches any track.
     */
    fun hasArtist(artist: String?, track: Track): Boolean =
        artist.isNullOrBlank() ||
            track.credits.any { ArtistNames.sameArtist(artist, it.name) } ||
            ArtistNames.sameArtist(artist, track.artist)

    /**
     * Find the first track in `tracks` matching `(artist, title)`, or null if there is none:
     *   - normalized titles must be identical,
     *   - a normalized artist or credit name of the track must contain, or be contained in,
     *     the normalized requested artist,
     *   - the track must have cover art.
     */
    fun findMatchingTrack(tracks: List<Track>, artist: String?, title: String): Track? =
        findMatchingTrack(tracks, artist, title, requireCover = true)

    fun findMatchingTrack(
        tracks: List<Track>,
        artist: String?,
        title: String,
        requireCover: Boolean,
    ): Track? {
        val normalizedTitle = normalizeTitle(title)
        val normalizedArtist = normalizeTitle(artist ?: "")
        // An empty string is contained in every string, so an empty normalized artist would match
        // any credit. Empty inputs return null instead.
        if (normalizedTitle.isEmpty() || normalizedArtist.isEmpty()) return null

        return tracks.firstOrNull { track ->
            // Tracks without cover art are skipped unless requireCover is false.
            if (requireCover && track.coverArtId.isNullOrEmpty()) return@firstOrNull false
            val candidateNorm = normalizeTitle(track.title)
            if (candidateNorm != normalizedTitle) return@firstOrNull false
            // At least one normalized artist or credit name must contain, or be contained
            // in, the normalized requested artist.
            val artistPool = listOf(track.artist)
                .plus(track.credits.map { it.name })
                .filterNotNull()
                .map { normalizeTitle(it) }
                .filter { it.isNotEmpty() }
            // Containment is checked in both directions, so "beyonce" matches a candidate "beyonce
            // jayz", and the reverse also matches.
            artistPool.any { candidate ->
                normalizedArtist.contains(candidate) || candidate.contains(normalizedArtist)
            }
        }
    }

    /**
     * Returns true when the track has a non-empty normalized album artist and none of them
     * contains, or is contained in, the normalized `artist`. Returns false when either side
     * is empty after normalization.
     */
    fun matchesAlbumArtist(track: Track, artist: String): Boolean {
        val normalizedArtist = normalizeTitle(artist)
        // A null album artist leaves this list empty, so the method returns false.
        val fields = listOfNotNull(track.albumArtist).map { normalizeTitle(it) }
            .filter { it.isNotEmpty() }
        if (fields.isEmpty() || normalizedArtist.isEmpty()) return false
        return fields.none { field ->
            normalizedArtist.contains(field) || field.contains(normalizedArtist)
        }
    }

    /**
     * Removes bracketed feat./ft./featuring/vs/with parts and feat./ft./featuring suffixes
     * (case-insensitive), then collapses runs of spaces to a single space.
     *
     * Returns null if the result is empty or equals the input trimmed of tabs and space
     * separators.
     */
    fun normalizeWhitespace(s: String): String? {
        val featAndFtTrimmed = s
            .replace(Regex("""\s*[(\[]\s*(feat|ft|featuring|vs|with)\.?\s[^)\]]*[)\]]""", RegexOption.IGNORE_CASE), "")
            .replace(Regex("""\s+(feat|ft|featuring)\.?\s.*$""", RegexOption.IGNORE_CASE), "")
        // This is compared with the result below, so input that needs no normalization gives null.
        // For example, "Song (feat. X)" gives "Song", while "Song" gives null.
        val tabTrimmed = s.trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }
        val featTrimmed = featAndFtTrimmed.split(' ').filter { it.isNotEmpty() }.joinToString(" ")
        return if (featTrimmed.isNotEmpty() && featTrimmed != tabTrimmed) featTrimmed else null
    }

    data class LookupCandidate(val artist: String, val title: String)

    /**
     * Given the raw artist + title, generate up to 2 candidate lookups to try
     * (original + whitespace-normalized).
     */
    fun lookupCandidates(artist: String, title: String): List<LookupCandidate> {
        val na = normalizeWhitespace(artist)
        val nt = normalizeWhitespace(title)
        /**
         * When neither part changes, only one candidate is returned, so the same lookup is not
         * tried twice.
         */
        if (na == null && nt == null) {
            return listOf(LookupCandidate(artist, title))
        }
        return listOf(
            LookupCandidate(artist, title),
            LookupCandidate(na ?: artist, nt ?: title),
        )
    }

    /**
     * Lowercase, strip feat./ft./featuring parts, strip non-alphanumerics (keep
     * spaces), collapse space runs.
     */
    fun normalizeTitle(s: String): String {
        val lowered = s.lowercase()
        // Bracketed feat parts are removed before the suffix rule runs. The regexes need
        // whitespace after the keyword, so "(feat. X)" is stripped but "(featx)" is not.
        val featBracket = lowered.replace(
            Regex("""[(\[]\s*(feat|ft|featuring)\.?\s[^)\]]*[)\]]"""),
            "",
        )
        val featSuffix = featBracket.replace(
            Regex("""\s(feat|ft|featuring)\.?\s.*$"""),
            "",
        )
        val filtered = buildString(featSuffix.length) {
            var i = 0
            while (i < featSuffix.length) {
                // Reading by code point keeps supplementary characters whole instead of splitting
                // surrogate pairs.
                val cp = featSuffix.codePointAt(i)
                // Types 1 to 11 are the letter, mark and number categories. Punctuation and
                // symbols are dropped, so "Don't Stop!" becomes "dont stop".
                val isWordLetterOrDigit = Character.getType(cp) in 1..11  // letter/digit/mark categories
                val isSpace = cp == ' '.code
                if (isSpace || isWordLetterOrDigit) appendCodePoint(cp)
                i += Character.charCount(cp)
            }
        }
        return filtered.split(' ').filter { it.isNotEmpty() }.joinToString(" ")
    }
}
