package app.renlevo.android.model

import java.text.Normalizer
import java.util.Locale

/**
 * Matching of artist names: case and accent drift, extra whitespace and
 * combined credits. Kept as pure functions so it can be tested directly.
 */
object ArtistNames {

    /** Plain separators, applied after the feature markers. */
    private val SEPARATORS = listOf(";", ",", "&", "•")

    fun hasMultipleArtists(name: String?): Boolean = artistKeys(name).size > 1

    /** The first artist in a combined credit, otherwise the whole name. */
    fun primaryArtist(name: String?): String =
        splitArtists(name).firstOrNull() ?: (name?.trim() ?: "")

    /** Normalized names of all credited artists, deduplicated. */
    fun artistKeys(name: String?): List<String> =
        splitArtists(name).map(::normalize).filter(String::isNotEmpty).distinct()

    /**
     * The whole name, plus each credited artist when it is a combined
     * credit; deduplicated by normalized form.
     */
    fun artistVariants(name: String?): List<String> {
        val raw = (name ?: "").trim()
        if (raw.isEmpty()) return emptyList()
        // A single-artist name comes back trimmed and unsplit.
        if (!hasMultipleArtists(raw)) return listOf(raw)
        return (listOf(raw) + splitArtists(raw)).distinctBy(::normalize)
    }

    /**
     * Whether two names credit the same artist: equal after normalizing,
     * one contained in the other as whole words, or sharing a credited artist.
     */
    fun sameArtist(lhs: String?, rhs: String?): Boolean {
        val l = normalize(lhs); val r = normalize(rhs)
        // Blank names never match anything, not even each other.
        if (l.isEmpty() || r.isEmpty()) return false
        if (l == r) return true
        // Whole-word containment, e.g. a name inside a combined credit.
        val padded = " $l "
        // Spaces on both sides keep partial words from matching: "ann" is inside "ann & bob", but
        // not inside "joanna".
        if (padded.contains(" $r ") || " $r ".contains(padded)) return true
        val a = artistKeys(lhs); val b = artistKeys(rhs)
        return a.isNotEmpty() && b.isNotEmpty() && a.any(b::contains)
    }

    fun splitArtists(name: String?): List<String> {
        val raw = (name ?: "").trim()
        if (raw.isEmpty()) return emptyList()
        var parts = listOf(raw)
        // Feature and versus markers split credits, case-insensitively.
        for (marker in listOf(" feat. ", " feat ", " featuring ", " ft. ", " ft ", " vs. ", " vs ", " x ")) {
            // Markers carry their spaces, so "A x B" splits but "Axel" does not.
            parts = parts.flatMap { it.split(marker, ignoreCase = true) }
        }
        // Separators need no spaces, so "A,B" and "A&B" split.
        for (sep in SEPARATORS) parts = parts.flatMap { it.split(sep) }
        // The first spelling is kept, so "Beyoncé" and "beyonce" become one part.
        return parts.map(String::trim).filter(String::isNotEmpty).distinctBy(::normalize)
    }

    /**
     * NFD turns accents into combining marks, which \p{Mn} strips. Locale.ROOT keeps lowercasing
     * independent of the device locale.
     */
    fun normalize(name: String?): String =
        Normalizer.normalize(name?.trim() ?: "", Normalizer.Form.NFD)
            .replace(DIACRITICS_REGEX, "")
            .lowercase(Locale.ROOT)
            .replace(WHITESPACE_REGEX, " ")
            .trim()

    private val DIACRITICS_REGEX = Regex("\\p{Mn}+")
    private val WHITESPACE_REGEX = Regex("\\s+")
}
