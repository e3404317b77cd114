package app.renlevo.android.model

import java.util.Locale

/**
 * Heuristic derivation of a work title and movement number from a track title, e.g.
 * "Symphony in D major, K. 504: XXI. Finale: Presto" ->
 * ("Symphony in D major, K. 504", "XXI. Finale: Presto", 21).
 *
 * The title is split at a colon, otherwise at a comma; the part before the split must have
 * balanced brackets. When the part after it yields no movement number, the parse is kept only
 * if the work part contains a known catalog designation.
 */
object TitleParser {

    private val separators = charArrayOf(' ', '.', ')', ':', '-')

    private val movementWords = listOf("movement", "satz", "mvt", "mov.")

    // Catalog designations, matched against the lowercased work title
    private val catalogPrefixes = listOf(
        "op. ", "op.", "opus ", "k. ", "kv ", "k.", "bwv", "hob.", "hob ",
        "d. ", "rv ", "hwv", "wab", "woo", "s. ", "sz. ", "no. ", "nr. "
    )

    /** Parses a track title; see the class doc for the accepted shapes. */
    fun parse(title: String): DerivedWork? {
        val stripped = title.trim()
        if (stripped.isEmpty()) return null
        // A colon split wins whenever one succeeds, so commas are tried only when there is no
        // colon or the first colon's left side is unbalanced.
        val candidates = splitAtColon(stripped) ?: splitAtComma(stripped) ?: return null
        val (work, numStr) = candidates
        // Either side empty after trimming rejects the title, e.g. ": Presto" or "Sonata:".
        if (work.isEmpty() || numStr.isEmpty()) return null

        // Attempt to parse the number token
        val number = parseNumber(numStr)
        if (number != null) {
            return DerivedWork(work, numStr, number)
        }

        // If the number doesn't parse: only continue if the work contains a catalog designation
        val workLower = work.lowercase()
        // A plain substring test, so a designation anywhere in the work title counts, not only at
        // a word start.
        val looksLikeCatalog = catalogPrefixes.any { workLower.contains(it) }
        return if (looksLikeCatalog) {
            // Keep the unparsed fragment as the movement label
            DerivedWork(work, numStr, null)
        } else {
            null
        }
    }

    /** True when the candidate contains a known catalog designation (e.g. "Op. 20", "BWV 890"). */
    fun containsCatalogPrefix(candidate: String): Boolean {
        val lower = candidate.lowercase()
        return catalogPrefixes.any { lower.contains(it) }
    }

    private fun splitAtColon(s: String): Pair<String, String>? {
        val indices = s.indices.filter { s[it] == ':' }
        if (indices.isEmpty()) return null

        // Choose the rightmost colon where the right side parses as a number.
        for (idx in indices.asReversed()) {
            val after = s.substring(idx + 1).trim()
            val before = s.take(idx).trim()
            if (after.isNotEmpty() &&
                hasBalancedBrackets(before) &&
                parseNumber(after) != null
            ) {
                return before to after
            }
        }

        // Fallback: split at the first colon
        val idx = indices.first()
        val before = s.take(idx).trim()
        if (!hasBalancedBrackets(before)) return null
        val after = s.substring(idx + 1).trim()
        return before to after
    }

    private fun splitAtComma(s: String): Pair<String, String>? {
        val indices = s.indices.filter { s[it] == ',' }
        // Choose latest comma where the right side parses as a number.
        for (idx in indices.asReversed()) {
            val after = s.substring(idx + 1).trim()
            val before = s.take(idx).trim()
            if (after.isNotEmpty() &&
                hasBalancedBrackets(before) &&
                parseNumber(after) != null
            ) {
                return before to after
            }
        }
        return null
    }

    fun hasBalancedBrackets(s: String): Boolean {
        var depth = 0
        for (c in s) {
            when (c) {
                '(', '[', '{' -> depth++
                ')', ']', '}' -> depth--
                else -> {}
            }
            // A closer before any opener fails at once, e.g. ")(". Bracket kinds are not paired,
            // so "(]" counts as balanced.
            if (depth < 0) return false
        }
        return depth == 0
    }

    fun parseNumber(s: String): Int? {
        val trimmed = s.trim()
        if (trimmed.isEmpty()) return null

        // Check for a movement word followed by digits (e.g. "Movement 2", "Satz 3")
        val lowerTrimmed = trimmed
        for (prefix in movementWords) {
            if (lowerTrimmed.lowercase(Locale.ROOT).startsWith(prefix)) {
                val afterPrefix = lowerTrimmed.substring(prefix.length)
                    .trim(' ', '.', ':', '-')
                val digits = afterPrefix.takeWhile { it.isDigit() }
                val num = digits.toIntOrNull()
                // A movement word without a positive number falls through to the leading-token
                // parse.
                if (num != null && num > 0) return num
            }
        }

        // Take the leading token before a separator (space, dot, closing parenthesis, colon, hyphen)
        val token = trimmed.takeWhile { it !in separators }
        // The token must stop at a separator, so a bare "3" or "IV" gives null while "3." or "IV)"
        // parses.
        if (token.isEmpty() || token.length == trimmed.length) return null

        // The token must be followed by a separator.
        if (trimmed[token.length] !in separators) return null

        // Pure digits in 1..99 win, otherwise Roman numeral
        fun parseTokenOrRoman(t: String): Int? =
            t.toIntOrNull()?.takeIf { it in 1..99 } ?: parseRoman(t)

        // "100." fails the 1..99 range and then the Roman parse, so it gives null.
        return parseTokenOrRoman(token)
    }

    /**
     * Parses a Roman numeral of up to six letters from I, V, X and L; only values 1..39 are
     * accepted.
     */
    fun parseRoman(s: String): Int? {
        val r = s.uppercase(Locale.ROOT)
        if (r.isEmpty() || r.length > 6) return null
        val values = mapOf('I' to 1, 'V' to 5, 'X' to 10, 'L' to 50)
        for (c in r) {
            if (!values.containsKey(c)) return null
        }
        var total = 0
        var prev = 0
        for (c in r.reversed()) {
            val v = values[c] ?: return null
            // Scanning right to left, a letter smaller than the largest seen so far is subtracted:
            // "XIV" is 5 - 1 + 10 = 14.
            total += if (v < prev) -v else v
            if (v > prev) prev = v
        }
        // L is accepted as a letter, but "XL" = 40 and above are rejected.
        return if (total in 1..39) total else null
    }
}
