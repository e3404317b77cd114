/*
 * Peels bracket groups and spaced dashes off the end of a title, working right to left, and
 * returns the rest as name and the peeled text as version. split asks findSplitIndex for the start
 * of the last segment before its current end. findSplitIndex tries findBracketStart, then
 * findDashStart, and moves the cut back over the whitespace before it. containsVersionWord decides
 * whether a segment qualifies.
 */
package app.renlevo.android.model

// Splits trailing version parts, such as " (Live)" or " - Remastered", off a track title.
internal class TitleVersionSplit(val name: String, val version: String) {
    companion object {
        /**
         * Matched only against whole lowercased words, so "livestream" or "remastered2011" do not
         * match.
         */
        val versionKeywords = setOf(
            "live", "remaster", "remastered", "remasters", "remix", "remixed", "mix", "mixed",
            "edit", "edited", "version", "mono", "stereo", "demo", "acoustic", "instrumental",
            "unplugged", "extended", "single", "bonus", "take", "session", "sessions", "karaoke",
            "recorded", "recording", "outtake", "alternate", "feat", "ft", "featuring", "acapella",
            "cappella", "anniversary", "deluxe", "explicit", "ep",
        )

        /**
         * Example: "Song (Live) [2011 Remaster]" first cuts " [2011 Remaster]", then " (Live)"
         * because it holds "live", and then stops at "Song".
         */
        fun split(title: String): TitleVersionSplit? {
            var name = title
            var index = name.length

            // The last part is split off as is; earlier parts must contain a version word.
            while (true) {
                val splitIndex = findSplitIndex(name, index) ?: break
                // A bracketed last part therefore needs no version word: "Song (Pt 2)" gives
                // version " (Pt 2)". A dash part has already been checked inside findDashStart.
                if (index != name.length) {
                    val tail = name.substring(splitIndex, index)
                    if (!containsVersionWord(tail)) break
                }
                index = splitIndex
            }

            if (index == name.length) return null

            // The version keeps the whitespace before its bracket or dash, and name ends just
            // before that whitespace.
            val version = name.substring(index)
            name = name.substring(0, index)
            return TitleVersionSplit(name, version)
        }

        private fun findSplitIndex(text: String, endExclusive: Int): Int? {
            var trimmedEnd = endExclusive
            // Skipping trailing spaces lets "Song (Live)  " still end on its bracket.
            while (trimmedEnd > 0 && text[trimmedEnd - 1].isWhitespace()) {
                trimmedEnd -= 1
            }
            if (trimmedEnd <= 0) return null

            // If the text ends in a bracket that findBracketStart rejects, findDashStart fails
            // too, because the text after any dash would include that bracket.
            val start = findBracketStart(text, trimmedEnd) ?: findDashStart(text, trimmedEnd)
                ?: return null
            var candidate = start
            while (candidate > 0 && text[candidate - 1].isWhitespace()) {
                candidate -= 1
            }
            // A cut at 0 would leave an empty name, so a segment with only whitespace before it is
            // not split.
            if (candidate <= 0 || candidate >= start) return null
            return candidate
        }

        // Brackets must be consumed in matching pairs; a mismatch returns null (not found).
        // At depth 0, the open bracket must be preceded by whitespace to qualify as a split point.
        private fun findBracketStart(text: String, endExclusive: Int): Int? {
            val last = text[endExclusive - 1]
            if (last != ')' && last != ']') return null

            val stack = mutableListOf<Char>()
            var index = endExclusive
            while (index > 0) {
                index -= 1
                val c = text[index]
                when (c) {
                    ')', ']' -> stack.add(c)
                    '(', '[' -> {
                        // An opening bracket with nothing left to match, or of the wrong kind as
                        // in "Song (Live]", rules out the whole ending.
                        val expected = stack.removeLastOrNull() ?: return null
                        if (!isMatchingBracket(c, expected)) return null
                        if (stack.isEmpty()) {
                            // Inner groups are passed over: in "Song (Mix [2])" the cut lands at
                            // "(", not at "[".
                            return if (index > 0 && text[index - 1].isWhitespace()) index else null
                        }
                    }
                }
            }
            return null
        }

        private fun isMatchingBracket(openedWith: Char, expectedClose: Char): Boolean {
            return (openedWith == '(' && expectedClose == ')') || (openedWith == '[' && expectedClose == ']')
        }

        // A hyphen or en dash with whitespace on both sides, followed by a version word.
        private fun findDashStart(text: String, endExclusive: Int): Int? {
            var index = endExclusive
            while (index > 0) {
                index -= 1
                val char = text[index]
                if (char != '-' && char != '–') continue
                if (index <= 0 || !text[index - 1].isWhitespace()) continue

                val next = index + 1
                if (next >= endExclusive) continue
                if (!text[next].isWhitespace()) continue

                val candidate = text.substring(next, endExclusive).lowercase()
                // Brackets after the dash rule out a dash split.
                if (candidate.any { it in "()[]" }) return null
                // Only the rightmost spaced dash is tried, so "A - Live - Foo" returns null here
                // and does not fall back to the earlier dash.
                if (!containsVersionWord(candidate)) return null
                return index
            }
            return null
        }

        // Splits on anything that is neither a letter nor a number char.
        private fun containsVersionWord(text: String): Boolean {
            val words = mutableListOf<String>()
            val current = StringBuilder()
            for (char in text.lowercase()) {
                // Dots and apostrophes also end a word, so "feat." yields "feat" and matches.
                if (!char.isLetter() && !isNumberChar(char)) {
                    if (current.isNotEmpty()) {
                        words.add(current.toString())
                        current.clear()
                    }
                } else {
                    current.append(char)
                }
            }
            if (current.isNotEmpty()) {
                words.add(current.toString())
            }
            return words.any { it in versionKeywords }
        }

        // Any Unicode number char: decimal digit, letter number or other number.
        private fun isNumberChar(char: Char): Boolean {
            val cat = char.category
            return cat == CharCategory.DECIMAL_DIGIT_NUMBER ||
                cat == CharCategory.LETTER_NUMBER ||
                cat == CharCategory.OTHER_NUMBER
        }
    }

    override fun toString(): String = "TitleVersionSplit(name=$name, version=$version)"
    /**
     * Mixes both fields with 31, so equal splits, which need the same name and version, share a
     * hash.
     */
    override fun hashCode(): Int =
        name.hashCode() * 31 + version.hashCode()
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TitleVersionSplit) return false
        if (name != other.name) return false
        if (version != other.version) return false
        return true
    }
}
