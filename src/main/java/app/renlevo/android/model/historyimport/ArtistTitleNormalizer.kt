/*
 * Turns artist and title strings into comparable forms for matching imported history. normalize
 * strips accent marks, lowercases with the root locale and collapses whitespace, and the other
 * public functions build on it. splitArtists breaks a credit into distinct normalized names at
 * feature markers and separators. namesMatch tries exact normalized equality, then any shared
 * split name, then whole-word containment of the featured-stripped right side. Only constant lists
 * are shared, and stripFeaturedArtist and stripEditSuffix fall back to the trimmed input rather
 * than returning an empty string.
 */
package app.renlevo.android.model.historyimport

import java.text.Normalizer
import java.util.Locale

/**
 * Normalizes artist/title pairs for listening-history import matching.
 */
object ArtistTitleNormalizer {
    /**
     * NFD decomposition splits accented letters into base plus nonspacing marks, which this
     * removes, so "é" becomes "e".
     */
    private val diacriticPattern = Regex("\\p{Mn}+")

    /**
     * Each marker carries a space on both sides so it only matches as a separate word; " x "
     * therefore never cuts inside a name containing the letter.
     */
    private val featureMarkers = listOf(
        " feat. ",
        " feat ",
        " featuring ",
        " ft. ",
        " ft ",
        " vs. ",
        " vs ",
        " x ",
    )

    /**
     * ";" is the split character, and splitArtists rewrites the other separators into it.
     */
    private val artistSeparators = listOf(";", ",", "&", "•")

    /**
     * Checked as substrings of a lowercased dash suffix, so "mix" also hits "remix" and "Song -
     * Radio Edit" loses its suffix.
     */
    private val versionKeywords = listOf(
        "remix",
        "mix",
        "edit",
        "version",
        "remaster",
        "live",
        "acoustic",
        "instrumental",
        "demo",
        "mono",
        "stereo",
        "feat",
        "ft.",
        "radio",
        "extended",
        "dub",
        "vip",
        "bootleg",
        "cover",
        "session",
        "single",
        "deluxe",
        "bonus",
    )

    fun normalize(value: String): String {
        val stripped = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(diacriticPattern, "")
            .lowercase(Locale.ROOT)
        // Collapse whitespace runs to a single space and drop leading/trailing whitespace.
        val builder = StringBuilder(stripped.length)
        // Set only once text has been written, so leading whitespace is dropped and a trailing run
        // is never appended; "  A \t B  " gives "a b".
        var pendingSpace = false
        for (ch in stripped) {
            if (ch.isWhitespace()) {
                pendingSpace = builder.isNotEmpty()
            } else {
                if (pendingSpace) builder.append(' ')
                pendingSpace = false
                builder.append(ch)
            }
        }
        return builder.toString()
    }

    fun stripTrailingPunctuation(value: String): String {
        var result = normalize(value)
        // Dots and ellipsis characters go first, then the spaces they exposed; "Hello World ..."
        // normalizes to "hello world ..." and ends as "hello world".
        while (result.isNotEmpty() && (result.last() == '.' || result.last() == '…')) {
            result = result.dropLast(1)
        }
        while (result.isNotEmpty() && result.last() == ' ') {
            result = result.dropLast(1)
        }
        return result
    }

    /** Cuts a featured/collaborating artist off, keeping the primary artist. */
    fun stripFeaturedArtist(value: String): String {
        var cut = value.trim()
        if (cut.isEmpty()) return cut

        // Ends as the earliest position of any marker or separator, so "A & B feat. C" is cut at
        // "&" to "A".
        var cutAt = -1
        for (marker in featureMarkers) {
            val idx = cut.indexOf(marker, ignoreCase = true)
            if (idx >= 0 && (cutAt < 0 || idx < cutAt)) cutAt = idx
        }
        for (separator in artistSeparators) {
            val idx = cut.indexOf(separator)
            if (idx >= 0 && (cutAt < 0 || idx < cutAt)) cutAt = idx
        }
        if (cutAt >= 0) {
            cut = cut.substring(0, cutAt).trim()
        }
        // A cut at index 0, as in "& B", leaves nothing, so the trimmed input is returned whole.
        return cut.ifEmpty { value.trim() }
    }

    fun splitArtists(value: String): List<String> {
        // Padding lets a marker at the very start or end match, since each marker needs a space on
        // both sides.
        var normalized = " $value "
        for (marker in featureMarkers) {
            while (true) {
                val idx = normalized.indexOf(marker, ignoreCase = true)
                if (idx < 0) break
                normalized = normalized.substring(0, idx) + " ; " +
                    normalized.substring(idx + marker.length)
            }
        }
        for (separator in artistSeparators) {
            if (separator != ";") {
                normalized = normalized.replace(separator, ";")
            }
        }
        // Keeps first-occurrence order while dropping names that normalize alike; "A, a; B" gives
        // ["a", "b"].
        val seen = HashSet<String>()
        val result = ArrayList<String>()
        for (part in normalized.split(';')) {
            val candidate = normalize(part)
            if (candidate.isNotEmpty() && seen.add(candidate)) {
                result.add(candidate)
            }
        }
        return result
    }

    fun namesMatch(left: String, right: String): Boolean {
        val a = normalize(left)
        val b = normalize(right)
        // An empty side never matches, not even two empty strings.
        if (a.isEmpty() || b.isEmpty()) return false
        if (a == b) return true

        val leftParts = splitArtists(left).toSet()
        val rightParts = splitArtists(right)
        // One shared name is enough: "A feat. B" splits to [a, b] and matches "B & C" through "b".
        if (rightParts.any { it in leftParts }) return true

        // The featured-stripped right side and the left side must contain
        // one another as whole words, so "the beat" never matches
        // "the beatles".
        val featuredStripped = normalize(stripFeaturedArtist(right))
        if (featuredStripped.length < 2) return false
        return containsWholeWord(a, featuredStripped) || containsWholeWord(featuredStripped, a)
    }

    /** Removes trailing bracket groups and dash suffixes naming a version (remaster, radio edit). */
    fun stripEditSuffix(value: String): String {
        var cut = value.trim()
        while (true) {
            // Repeats while a group can be stripped, so "Song (Live) [Remastered]" becomes "Song";
            // "(Intro)" alone is kept because nothing would remain.
            val stripped = stripBracketSuffix(cut) ?: break
            cut = stripped
        }
        // Only the last " - " is considered, and "Song - Part Two" stays because its suffix
        // contains no keyword.
        val dashIdx = cut.lastIndexOf(" - ")
        if (dashIdx >= 0) {
            val suffix = cut.substring(dashIdx + 3).lowercase(Locale.ROOT)
            if (versionKeywords.any { suffix.contains(it) }) {
                cut = cut.substring(0, dashIdx)
            }
        }
        return cut.trim().ifEmpty { value.trim() }
    }

    /** Strips a single trailing bracket group; null if there is none or nothing would remain. */
    private fun stripBracketSuffix(value: String): String? {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null
        val closer = trimmed.last()
        val opener = when (closer) {
            ')' -> '('
            ']' -> '['
            else -> return null
        }
        // Scanning backward with a depth count pairs the final closer with its own opener: "a (b
        // (c))" strips to "a".
        var depth = 0
        for (i in trimmed.indices.reversed()) {
            when (trimmed[i]) {
                closer -> depth++
                opener -> {
                    depth--
                    if (depth == 0) {
                        return trimmed.substring(0, i).trim().takeIf { it.isNotEmpty() }
                    }
                }
            }
        }
        // No matching opener, as in "a b)", so the caller stops stripping.
        return null
    }

    private fun containsWholeWord(haystack: String, needle: String): Boolean {
        if (needle.length < 2 || haystack.length < needle.length) return false
        var from = 0
        while (from < haystack.length) {
            val idx = haystack.indexOf(needle, from)
            if (idx < 0) return false
            // A hit counts only with non-alphanumeric characters or string ends on both sides;
            // otherwise the search resumes one character later.
            val endsBeforeBoundary = idx + needle.length == haystack.length ||
                !haystack[idx + needle.length].isLetterOrDigit()
            val startsAtBoundary = idx == 0 || !haystack[idx - 1].isLetterOrDigit()
            if (endsBeforeBoundary && startsAtBoundary) return true
            from = idx + 1
        }
        return false
    }
}
