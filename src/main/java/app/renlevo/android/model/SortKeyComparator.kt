/*
 * Provides a natural string ordering that splits both strings into runs of digits and runs of
 * other characters and compares them pair by pair. Digit runs are compared as whole numbers, so
 * "track2" sorts before "track10". Text runs go through one shared collator; when they differ, a
 * code-point walk ranks the first differing pair of non-alphanumeric characters by character
 * class. If that walk gives no answer, the collator compares the remaining text. A null string is
 * treated as empty.
 */
package app.renlevo.android.model

import java.text.Collator

/**
 * Secondary strength ignores case differences but keeps accent differences, for the default
 * locale.
 */
private val collator: Collator = Collator.getInstance().apply { strength = Collator.SECONDARY }

/**
 * Compares strings naturally: runs of digits compare as integers, other runs by collation with
 * secondary strength (case-insensitive). Where a text run differs, characters are ranked
 * whitespace first, then punctuation and symbols, then digits, then letters.
 */
fun naturalCompare(a: String?, b: String?): Int {
    val left: String = a ?: ""
    val right: String = b ?: ""
    var i = 0
    var j = 0
    while (i < left.length && j < right.length) {
        val leftDigit: Boolean = left[i].isDigit()
        val rightDigit: Boolean = right[j].isDigit()
        when {
            // Example: in "Disc 2" vs "Disc 10", the text runs "Disc " are equal, then "2" vs "10"
            // compares as 2 < 10.
            leftDigit && rightDigit -> {
                val i2: Int = skipDigits(left, i)
                val j2: Int = skipDigits(right, j)
                val numericCompare: Int = compareNumericStrings(
                    left.substring(startIndex = i, endIndex = i2),
                    right.substring(startIndex = j, endIndex = j2)
                )
                if (numericCompare != 0) return numericCompare
                i = i2
                j = j2
            }
            else -> {
                // If only one side is at a digit, its run is empty, so an empty string is compared
                // against the other side's text.
                val i2: Int = skipToDigit(left, i)
                val j2: Int = skipToDigit(right, j)
                val sortI: String = left.substring(startIndex = i, endIndex = i2)
                val sortJ: String = right.substring(startIndex = j, endIndex = j2)
                val rank: Int = collator.compare(sortI, sortJ)
                if (rank == 0) {
                    i = i2
                    j = j2
                } else {
                    // Walks from the start of the differing runs across the rest of both strings,
                    // skipping identical code points.
                    val charRank: Int = compareFromIndex(left, i, right, j)
                    if (charRank != 0) return charRank
                    val restCompare: Int = collator.compare(
                        left.substring(startIndex = i),
                        right.substring(startIndex = j)
                    )
                    if (restCompare != 0) return restCompare
                    // Both tie-breaks found no difference, so the order falls to the remaining
                    // lengths.
                    break
                }
            }
        }
    }
    // When one string runs out first, it sorts first; for example, "abc" comes before "abc1" (0 vs
    // 1 characters left).
    return (left.length - i).compareTo(other = right.length - j)
}

private fun compareFromIndex(left: String, from: Int, right: String, fromR: Int): Int {
    var i = from
    var j = fromR
    while (i < left.length && j < right.length) {
        val codePointLeft: Int = left.codePointAt(i)
        val codePointRight: Int = right.codePointAt(j)
        if (codePointLeft == codePointRight) {
            i += Character.charCount(codePointLeft)
            j += Character.charCount(codePointRight)
            continue
        }
        if (Character.isLetterOrDigit(codePointLeft) && Character.isLetterOrDigit(codePointRight)) {
            val unitLeft: String = String(Character.toChars(codePointLeft))
            val unitRight: String = String(Character.toChars(codePointRight))
            val tier: Int = collator.compare(unitLeft, unitRight)
            if (tier != 0) return 0
            i += Character.charCount(codePointLeft)
            j += Character.charCount(codePointRight)
        } else {
            // Only a pair that is not two letters or digits can end the walk here, first by class
            // and then by code point.
            val clsCompare: Int = charClassRank(codePointLeft).compareTo(other = charClassRank(codePointRight))
            if (clsCompare != 0) return clsCompare
            return codePointLeft.compareTo(other = codePointRight)
        }
    }
    return 0
}

/** Ordering: whitespace, listed punctuation, other symbols, currency symbols, digits, letters. */
private fun charClassRank(codePoint: Int): Int = when {
    Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint) -> 0
    // Currency is tested before the general non-alphanumeric branch, so currency symbols rank
    // after all other symbols.
    Character.getType(codePoint) == Character.CURRENCY_SYMBOL.toInt() -> 2_000_000 + codePoint
    !Character.isDigit(codePoint) && !Character.isLetter(codePoint) -> {
        // Position in the punctuation list; code points outside the BMP are never looked up there.
        val punct = " \u00A0_-\u2013\u2014,;:!?\u00BF\u2026.'\u2019\"\u201C\u00AB()[]{}@*/\\&#%\u2022`^\u00A9\u2192+<=>|~"
            .indexOf(codePoint.toChar())
        // toChar() cuts supplementary code points to 16 bits, so they are kept out of the list
        // lookup.
        val basePunct = if (codePoint < 0x10000) punct else -1
        if (basePunct >= 0) basePunct + 1 else 1_000_000 + codePoint
    }
    Character.isDigit(codePoint) -> 3_000_000
    else -> 4_000_000
}

private fun skipToDigit(s: String, from: Int): Int {
    var k = from
    while (k < s.length && !s[k].isDigit()) k++
    return k
}

private fun skipDigits(s: String, from: Int): Int {
    var k = from
    while (k < s.length && s[k].isDigit()) k++
    return k
}

/** Numeric run comparison with optional leading zeros; shorter normalized value wins, then fewer raw digits. */
private fun compareNumericStrings(a: String, b: String): Int {
    val na = a.trimStart('0')
    val nb = b.trimStart('0')
    // Example: "007" vs "7" both reduce to "7" and are equal here, so the raw length 3 vs 1 puts
    // "7" first.
    if (na.length != nb.length) return na.length - nb.length
    val normalizedCompare = na.compareTo(nb)
    if (normalizedCompare != 0) return normalizedCompare
    return a.length - b.length
}
