/*
 * Normalizes titles and names into lowercase, accent-free, punctuation-free text with bracketed,
 * dash and featuring tails removed, then uses it to match a candidate against search results.
 * findMatch compares normalized titles, checks the artist through namesMatch on display and credit
 * names, and returns Owned, the first Streamable hit, or Missing. cleanTitle strips the same noise
 * but keeps the original casing.
 */
package app.renlevo.android.model

import java.text.Normalizer
import java.util.Locale

/**
 * Title/artist normalisation, artist-credit matching and title cleanup
 * for fresh-find candidates.
 */
object FreshFindMatcher {

    /**
     * Applied in order, so "song (live) - remaster" loses "(live)" first and then " - remaster",
     * leaving "song".
     */
    private val noisePatterns = listOf(
        Regex("""\s*[\(\[][^\)\]]*[\)\]]"""),
        Regex("""\s+-\s+.*$"""),
        Regex("""\s+(feat\.?|ft\.?|featuring)\s+.*$"""),
    )

    /** Same patterns as [noisePatterns], matched case-insensitively (used on raw, non-lowercased titles). */
    private val noisePatternsIgnoreCase = noisePatterns.map { Regex(it.pattern, RegexOption.IGNORE_CASE) }

    fun normalize(s: String): String {
        // NFKD splits accented letters into a base letter plus combining marks, which the \p{M}
        // strip removes, so "é" becomes "e".
        var x = Normalizer.normalize(s, Normalizer.Form.NFKD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT)
        for (re in noisePatterns) x = re.replace(x, "")
        // Done before the symbol filter, so "A & B" and "A and B" normalize alike.
        x = x.replace("&", "and")
        val sb = StringBuilder(x.length)
        var i = 0
        // Keeps only letters, digits and spaces, walking by code point; punctuation is dropped,
        // not spaced, so "AC/DC" becomes "acdc".
        while (i < x.length) {
            val cp = x.codePointAt(i)
            i += Character.charCount(cp)
            if (Character.isLetterOrDigit(cp) || cp == ' '.code) sb.appendCodePoint(cp)
        }
        // Collapses space runs and trims the ends.
        return sb.toString().split(' ').filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** Recommendation track/album keys: `kind|normA|normT`. */
    fun buildKey(kind: FreshFindKind, album: String, title: String): String =
        "${kind.raw}|${normalize(album)}|${normalize(title)}"

    /**
     * Names match when equal, or when one is a whole-word prefix of the other, each also tried
     * without a leading "the"; "abba" matches "abba choir" but not "abbas".
     */
    fun namesMatch(a: String, b: String?): Boolean {
        val na = normalize(a)
        if (b == null || na.isEmpty()) return false
        val nb = normalize(b)
        if (nb.isEmpty()) return false
        val aa = na.stripArticle()
        val ab = nb.stripArticle()
        for (x in setOf(na, aa)) {
            for (y in setOf(nb, ab)) {
                if (x == y) return true
                if (y.startsWith("$x ")) return true
                if (x.startsWith("$y ")) return true
            }
        }
        return false
    }

    fun String.stripArticle(): String {
        // A bare "the" keeps its text, because normalized strings have no trailing space.
        return if (startsWith("the ") && length > 4) substring(4) else this
    }

    private fun matchesAnyCredit(artistName: String, displayArtist: String?, libraryCredits: List<ArtistCredit>): Boolean {
        if (namesMatch(artistName, displayArtist)) return true
        return libraryCredits.any { c -> namesMatch(artistName, c.name) }
    }

    sealed interface MatchResult {
        data object Owned : MatchResult
        data class Streamable(val id: String, val album: String?, val coverArtId: String?) : MatchResult
        data object Missing : MatchResult
    }

    fun findMatch(
        kind: FreshFindKind,
        candidateTitle: String,
        artistName: String,
        results: SearchResults,
    ): MatchResult {
        val t = normalize(candidateTitle)
        if (t.isEmpty()) return MatchResult.Missing

        var streamable: MatchResult.Streamable? = null
        when (kind) {
            FreshFindKind.TRACK -> for (tr in results.tracks) {
                if (normalize(tr.title) != t) continue
                if (!matchesAnyCredit(artistName, tr.artist, tr.credits)) continue
                // Owned returns at once, even if an earlier result was already kept as Streamable.
                if (MusicSource.fromId(tr.id) == null) return MatchResult.Owned
                // Only the first streamable match in result order is kept.
                if (streamable == null) {
                    streamable = MatchResult.Streamable(tr.id, tr.album, tr.coverArtId)
                }
            }
            FreshFindKind.ALBUM -> for (al in results.albums) {
                if (normalize(al.name) != t) continue
                if (!matchesAnyCredit(artistName, al.artist, al.credits)) continue
                if (MusicSource.fromId(al.id) == null) return MatchResult.Owned
                if (streamable == null) {
                    streamable = MatchResult.Streamable(al.id, al.name, al.coverArtId)
                }
            }
        }
        return streamable ?: MatchResult.Missing
    }

    fun cleanTitle(raw: String): String {
        var s = raw
        for (re in noisePatternsIgnoreCase) {
            s = re.replace(s, "")
        }
        s = s.trim()
        // If stripping leaves nothing, as with "(Intro)", the trimmed raw title is kept instead.
        if (s.isEmpty()) s = raw.trim()
        return s.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
    }
}
