package app.renlevo.desktop.rockbox

/**
 * Splits leading track-number prefixes out of embedded titles.
 *
 * Used to recover tracks when the track number is baked into the title,
 * e.g. "01. Song Name" or "01 Song Name".
 *
 * Four forms are recognised:
 *
 *   1. "NN{sep} Rest"  e.g. "01. Song", "01 - Song", "01) Song", "1: Song"
 *   2. "D-NN Rest"     e.g. "2-01 Song"
 *   3. "NN Rest"       e.g. "18 Telepathy"
 *   4. "{sep} Rest"    e.g. "- Fell Together"
 *
 * Forms 2 and 3 are gated: with an expected track the number must equal it;
 * without one, the prefix must be followed by exactly one space and, for form 3,
 * be two digits or a three-digit number of at least 100. This blocks a false
 * split when a song title itself opens with a bare number.
 */
object TitleSplitter {

    /** Leading "01. Song", "01 - Song", "1: Song", "01) Song". */
    private val NUMBERED_PREFIX = Regex("^([0-9]{1,3})\\s*[-.):]\\s+(\\S.*)$")
    /** A stray leading separator, e.g. "- Song" or ") Song". */
    private val BARE_PREFIX = Regex("^[-.)]\\s+(\\S.*)$")
    /**
     * One to three digits, optionally followed by "-NNN" (disc-track, e.g. "2-01"),
     * then whitespace and the remainder.
     * Four-digit prefixes such as years ("1984 Title") don't match.
     */
    private val DISC_TRACK_PREFIX = Regex("^([0-9]{1,3}(?:-[0-9]{1,3})?)(\\s+)(\\S.*)$")

    data class SplitResult(
        val title: String,
        /** Track number extracted from the title prefix, or null if none found. */
        val track: Int? = null,
    )

    /**
     * Attempts to split a leading track-number prefix (and/or any leading
     * separator) off [raw].
     *
     * @param expectedTrack when given, a bare number or disc-track prefix is only
     *   used as a track number if it equals this positive value; otherwise the
     *   title is returned as-is.
     *
     * Returns a [SplitResult] whose [SplitResult.title] is the remainder on a clean
     * split, or the trimmed string when nothing matched.
     */
    fun split(raw: String, expectedTrack: Int? = null): SplitResult {
        val trimmed = raw.trim()

        // Tried first and not gated by expectedTrack: "3. Song" yields track 3 even when 5 is
        // expected.
        NUMBERED_PREFIX.matchEntire(trimmed)?.let { m ->
            val prefixRaw = m.groupValues[1]
            val nn = prefixRaw.toIntOrNull()
            // A zero prefix like "00. Song" falls through. No later pattern matches it, so the
            // title stays whole.
            if (nn != null && nn > 0) return SplitResult(m.groupValues[2].trim(), nn)
        }

        BARE_PREFIX.matchEntire(trimmed)?.let { m ->
            return SplitResult(m.groupValues[1].trim(), track = null)
        }

        DISC_TRACK_PREFIX.matchEntire(trimmed)?.let { m ->
            val prefixRaw = m.groupValues[1]
            val ws        = m.groupValues[2]
            val rest      = m.groupValues[3].trim()
            val (trackNumeric, isPreferred) = if (prefixRaw.contains('-')) {
                val parsed = TrackNumberParser.parse(trimmed)
                // TrackNumberParser applies its disc, track-digit and trailing-whitespace rules. A
                // rejection such as "1-05 Intro" keeps the whole title without consulting
                // expectedTrack.
                if (parsed == null || parsed.disc == null) return SplitResult(trimmed)
                // Only a single space counts as preferred. A tab or a double space needs a
                // matching expectedTrack.
                parsed.track to (ws == " ")
            } else {
                val nn = prefixRaw.toIntOrNull()
                if (nn == null || nn <= 0) return SplitResult(trimmed)
                // "18 Telepathy" and "100 Song" qualify. "7 Rings", "099 Song" and "18  Song" (two
                // spaces) do not.
                nn to (ws == " " && (prefixRaw.length == 2 || (prefixRaw.length == 3 && nn >= 100)))
            }
            // With an expected track the number must match it; otherwise rely on the prefix shape.
            val confident = expectedTrack?.let { exp -> exp > 0 && trackNumeric == exp } ?: isPreferred
            if (confident) return SplitResult(rest, trackNumeric)
        }

        return SplitResult(trimmed)
    }
}
