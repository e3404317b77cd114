package app.renlevo.android.model

import java.text.Normalizer
import java.util.Locale

/**
 * Matches tracks against a list of starred candidates, either by id or by
 * normalized title and artist.
 */
object TrackMatcher {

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
