package app.renlevo.desktop.rockbox

/**
 * Extracts a track number from a file name stem.
 *
 * Recognises:
 *   "01 Song"    → track=1
 *   "01-Song"    → track=1
 *   "1. Song"    → track=1
 *   "1.Song"     → track=1
 *   "2-01 Song"  → disc=2, track=1
 *   "Song"       → null (no leading number found)
 */
object TrackNumberParser {

    data class Parsed(val track: Int, val disc: Int? = null)

    fun parse(stem: String): Parsed? {
        val digits = stem.takeWhile { it.isDigit() }
        val rest = stem.drop(digits.length)
        // "disc-NN rest" (e.g. 2-01), digits = disc, rest = "-01 ..."
        if (digits.isNotEmpty() && rest.length >= 2 && rest[0] == '-' && isAsciiDigit(rest[1])) {
            return parseDiscAndTrack(digits, rest.substring(1))
        }
        // Plain leading number followed by any separator or directly the title.
        // Guard against treating a name starting with a 4-digit year
        // (e.g. "1984 Nineteen Eighty-Four") as a track number.
        if (digits.isNotEmpty() && digits.length <= 3) {
            val n = digits.toIntOrNull() ?: return null
            // Zero, as in "0 Song", yields null.
            if (n > 0) return Parsed(n)
        }
        return null
    }

    private fun parseDiscAndTrack(discStr: String, rest: String): Parsed? {
        val trackDigits = rest.takeWhile { isAsciiDigit(it) }
        val trackRest = rest.drop(trackDigits.length)
        // discStr came from Char.isDigit, so non-ASCII numerals are rejected here.
        if (discStr.length > 3 || !discStr.all { isAsciiDigit(it) }) return null
        if (discStr.first() == '0') return null
        val discNum = discStr.toInt()
        // Disc 1 is rejected, so "1-05 Song" yields null.
        if (discNum < 2) return null
        // The track must be exactly two digits, or three digits without a leading zero. "2-01 X"
        // and "2-101 X" pass; "2-1 X" and "2-001 X" fail.
        if (trackDigits.length != 2 && (trackDigits.length != 3 || trackDigits.first() == '0')) return null
        val trackNum = trackDigits.toInt()
        if (trackNum <= 0) return null
        // Track field must be followed by whitespace.
        // Rejects compact "disc-trackno" forms with no space: "2-01A", "3-01A".
        if (trackRest.isEmpty() || !trackRest[0].isWhitespace()) return null
        return Parsed(track = trackNum, disc = discNum)
    }

    // Only plain ASCII numerals ('0'..'9'). Char.isDigit() would also match
    // non-ASCII numeral blocks (e.g. '٣', '৩', '๓').
    private fun isAsciiDigit(c: Char): Boolean = c in '0'..'9'
}
