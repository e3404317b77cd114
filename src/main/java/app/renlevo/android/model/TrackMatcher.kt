package app.renlevo.android.model

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs

/**
 * Match a stored track identity to the current server identity by structured
 * library metadata. Safety-first: any ambiguity (zero / many / non-reciprocal
 * structured matches) yields no adoption.
 *
 * Matches tracks against a list of starred candidates, either by id or by
 * normalized title and artist.
 */
object TrackMatcher {

    /** Track metadata used for matching. */
    data class Candidate(
        val id: String,
        val title: String,
        val album: String,
        val artist: String,
        val albumArtist: String?,
        val trackNumber: Int?,
        val discNumber: Int?,
        val duration: Int?,
    ) {
        companion object {
            /**
             * A missing album or artist becomes an empty string, so two tracks both lacking it
             * compare equal.
             */
            fun fromTrack(track: Track) = Candidate(
                id = track.id,
                title = track.title,
                album = track.album ?: "",
                artist = track.artist ?: "",
                albumArtist = track.albumArtist,
                trackNumber = track.trackNumber,
                discNumber = track.discNumber,
                duration = track.duration,
            )
        }
    }

    /** A single safe decision to re-point one stored id to its server id. */
    data class Adoption(val storedId: String, val serverId: String)

    /**
     * Return adoption decisions using only structured metadata. Ambiguous cases are
     * left unadopted.
     */
    fun findAdoptions(storedTracks: List<Candidate>, serverTracks: List<Candidate>): List<Adoption> {
        /**
         * An id that matches in any IdNormalizer variant counts as already linked, and that track
         * is left out of matching.
         */
        val serverIdVariants = IdNormalizer.allVariants(serverTracks.map { it.id })
        val storedIdVariants = IdNormalizer.allVariants(storedTracks.map { it.id })

        val unmatchedStored = storedTracks.filter { s -> IdNormalizer.variants(s.id).none { it in serverIdVariants } }
        val unmatchedServer = serverTracks.filter { t -> IdNormalizer.variants(t.id).none { it in storedIdVariants } }
        /**
         * With nothing unmatched on one side, no pair can exist.
         */
        if (unmatchedStored.isEmpty() || unmatchedServer.isEmpty()) return emptyList()

        val matchesForStored = mutableMapOf<String, MutableList<String>>()      // storedId -> [serverId]
        val matchesForServer = mutableMapOf<String, MutableList<String>>()      // serverId -> [storedId]
        /**
         * Every unmatched pair is tested, so the cost is stored times server comparisons.
         */
        for (s in unmatchedStored) {
            for (t in unmatchedServer) {
                if (isSameTrack(s, t)) {
                    matchesForStored.getOrPut(s.id) { mutableListOf() }.add(t.id)
                    matchesForServer.getOrPut(t.id) { mutableListOf() }.add(s.id)
                }
            }
        }

        /**
         * Adoption needs a reciprocal one-to-one match: this stored track matches exactly one
         * server track, and that track matches only this stored track. Repeated stored ids add
         * twice and are never adopted.
         */
        return unmatchedStored.mapNotNull { s ->
            val serverIds = matchesForStored[s.id]
            if (serverIds == null || serverIds.size != 1) return@mapNotNull null
            val serverId = serverIds.single()
            val storedRevIds = matchesForServer[serverId]
            if (storedRevIds == null || storedRevIds.size != 1) return@mapNotNull null
            Adoption(storedId = s.id, serverId = serverId)
        }
    }

    /**
     * A track matches only when title and album agree, the artist or album artist
     * agrees, and every identifying number present on both sides agrees. Durations
     * may differ by up to 2.
     */
    fun isSameTrack(a: Candidate, b: Candidate): Boolean {
        val titleA = normalizeTitle(a.title)
        // An empty normalized title never matches, not even another empty title.
        if (titleA.isEmpty() || titleA != normalizeTitle(b.title)) return false
        if (normalizeTitle(a.album) != normalizeTitle(b.album)) return false

        val artistA = normalizeTitle(a.artist)
        val albumArtistA = a.albumArtist?.let { normalizeTitle(it) }
        // The album artist counts only when present on both sides.
        val artistMatch = artistA == normalizeTitle(b.artist) ||
            (albumArtistA != null && albumArtistA == b.albumArtist?.let { normalizeTitle(it) })
        if (!artistMatch) return false

        if (a.trackNumber != null && b.trackNumber != null && a.trackNumber != b.trackNumber) return false
        if (a.discNumber != null && b.discNumber != null && a.discNumber != b.discNumber) return false
        // Numbers missing on either side are skipped. Durations 200 and 202 pass, while 200 and
        // 203 fail.
        if (a.duration != null && b.duration != null && abs(a.duration - b.duration) > 2) return false
        return true
    }

    // NFKD diacritic folding, lowercase, trim, split on whitespace, and join with a
    // single space.
    private val diacriticsPattern = Regex("\\p{M}+")
    private val whitespacePattern = Regex("\\s+")

    /**
     * For example, "  Café  Del\tMar " becomes "cafe del mar": NFKD splits é into e plus a
     * combining mark, which is then removed.
     */
    fun normalizeTitle(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKD)
            .replace(diacriticsPattern, "")
            .lowercase(Locale.ROOT)
            .trim()
            .split(whitespacePattern)
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    /** Unicode nonspacing marks, removed after NFD decomposition. */
    private val DIACRITICS = "\\p{Mn}+".toRegex()
    private val WHITESPACE = "\\s+".toRegex()
    /** Separators between collaborating artists - see [splitArtists]. */
    private val ARTIST_SEPARATORS = listOf(",", "&", "•")
    /** Collaboration markers, bounded by spaces so they don't match inside
     *  words. */
    private val FEAT_MARKERS = listOf(" feat. ", " feat ", " featuring ", " ft. ", " ft ", " vs. ", " vs ", " x ")

    /** Builds match candidates from tracks. */
    fun candidates(tracks: List<Track>): List<MatchCandidate> =
        tracks.map { MatchCandidate(it.id, it.title, it.artist) }

    /** Key from the trimmed, lowercased title and artist. */
    fun key(title: String?, artist: String?): String {
        val t = title.orEmpty().trim().lowercase()
        val a = artist.orEmpty().trim().lowercase()
        // The NUL separator keeps ("ab", "c") and ("a", "bc") as different keys. Unlike sameTrack,
        // this key keeps diacritics and inner spacing.
        return "$t\u0000$a"
    }

    /**
     * Whether two tracks are the same: the titles must be equal after
     * [normalizeArtist], and the artists must either be equal after
     * [normalize] or share at least one artist from [splitArtists].
     */
    fun sameTrack(
        artistA: String?,
        titleA: String?,
        artistB: String?,
        titleB: String?,
    ): Boolean {
        // Titles go through normalizeArtist, so "Intro..." and "Intro…" both equal "intro". An
        // empty title never matches anything.
        val titleNormA = normalizeArtist(titleA.orEmpty())
        if (titleNormA.isEmpty()) return false
        if (titleNormA != normalizeArtist(titleB.orEmpty())) return false

        val aA = normalize(artistA.orEmpty())
        val aB = normalize(artistB.orEmpty())
        // An empty artist on either side never matches, even when the titles are equal.
        if (aA.isEmpty() || aB.isEmpty()) return false
        if (aA == aB) return true
        // The raw strings are passed because the markers are searched before normalizing. For
        // example, "A feat. B" and "B" share "b".
        return splitArtists(artistA.orEmpty()).intersect(splitArtists(artistB.orEmpty())).isNotEmpty()
    }

    /** Decomposes [s], drops diacritics, lowercases it and collapses
     *  whitespace runs to single spaces. */
    fun normalize(s: String): String {
        // NFD splits "é" into "e" plus a nonspacing mark, which the regex then removes.
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val decomposed = Normalizer.normalize(s, Normalizer.Form.NFD)
        return DIACRITICS.replace(decomposed, "")
            .lowercase(Locale.ROOT)
            .split(WHITESPACE)
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }

    /**
     * [normalize]s the text, then strips trailing dots and ellipses and
     * any spaces left behind once they are removed.
     */
    fun normalizeArtist(artist: String): String {
        var norm = normalize(artist)
        // Only a dot or ellipsis run at the very end goes. For example, "intro . ." keeps its
        // inner dots and only loses the last one and the space before it.
        while (norm.isNotEmpty() && (norm.last() == '.' || norm.last() == '\u2026')) {
            norm = norm.dropLast(1)
        }
        while (norm.isNotEmpty() && norm.last() == ' ') norm = norm.dropLast(1)
        return norm
    }

    /**
     * Splits an artist string at collaboration markers (case-insensitive)
     * and separators into normalized, non-empty individual names.
     */
    fun splitArtists(artists: String): Set<String> {
        // The padding lets a marker at either end still match its bounding spaces, for example " A
        // x ".
        var result = " $artists "
        for (m in FEAT_MARKERS) {
            while (true) {
                // Matching ignores case, so "FT." and " X " also split.
                val i = result.indexOf(m, ignoreCase = true)
                if (i < 0) break
                // Putting spaces around the ";" keeps the boundary for a following marker. For
                // example, "A ft x B" becomes " A ; x B ", so " x " still matches. The list puts "
                // feat. " before " feat " so no dot is left behind.
                result = result.substring(0, i) + " ; " + result.substring(i + m.length)
            }
        }
        for (sep in ARTIST_SEPARATORS) {
            result = result.replace(sep, ";")
        }
        return result
            .split(';')
            .map { normalize(it) }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    /** [id] when a candidate has it, otherwise the id found by [matchId]. */
    fun resolveId(
        id: String,
        title: String?,
        artist: String?,
        candidates: List<MatchCandidate>,
    ): String? = when {
        // A candidate with the same id wins even if its title and artist differ.
        candidates.any { it.id == id } -> id
        else -> matchId(title, artist, candidates)
    }

    /** The id of the first candidate matching [title] and [artist] (via
     *  [sameTrack]), or null when none does. */
    fun matchId(
        title: String?,
        artist: String?,
        candidates: List<MatchCandidate>,
    ): String? =
        candidates.firstOrNull { sameTrack(artist, title, it.artist, it.title) }?.id

    /** The outcome for a track with an id, resolved via [resolveId]. */
    fun outcomeFor(
        id: String,
        title: String?,
        artist: String?,
        candidates: List<MatchCandidate>,
    ): MatchOutcome =
        if (resolveId(id, title, artist, candidates) != null) {
            // Any resolved id, whether it comes from the id or from title and artist, counts as
            // covered.
            MatchOutcome.AlreadyCovered
        } else {
            MatchOutcome.ResolveAndStar
        }

    /** The outcome for a track matched by title and artist only. */
    fun outcomeFor(
        title: String?,
        artist: String?,
        candidates: List<MatchCandidate>,
    ): MatchOutcome =
        if (matchId(title, artist, candidates) != null) {
            MatchOutcome.AlreadyCovered
        } else {
            MatchOutcome.ResolveAndStar
        }

    /** A starred track to match against. */
    data class MatchCandidate(
        val id: String,
        val title: String,
        val artist: String?,
    )

    /** Whether a track already has a matching candidate or still needs to be
     *  resolved and starred. */
    sealed interface MatchOutcome {
        data object AlreadyCovered : MatchOutcome

        data object ResolveAndStar : MatchOutcome
    }
}
