package app.renlevo.android.model

import java.text.NumberFormat
import java.util.Locale

/**
 * A two-person match score read from a `nbblend1:` line of a description.
 *
 * Line format:
 *   nbblend1:{match 0–100}:{shared}:{percentEnc(userAName)}:{percentEnc(userBName)}
 */
data class MixBlend(
    val match: Int,
    val shared: Int,
    val users: List<String>,
) {

    /**
     * Order `users` so that [myDisplayName] (case-insensitive), if it is the
     * second entry, comes first; the other listener then sits at index 1.
     * With a null [myDisplayName] the stored order is kept.
     */
    fun usersFirstMatching(myDisplayName: String?): List<String> {
        // Matching ignores case under the root locale.
        val me = myDisplayName?.lowercase(Locale.ROOT) ?: return users
        // Assumes at least two users; parse always builds exactly two.
        return if (users[1].lowercase(Locale.ROOT) == me) {
            listOf(users[1], users[0])
        } else {
            users
        }
    }

    /** @see usersFirstMatching */
    fun otherUser(myDisplayName: String?): String = usersFirstMatching(myDisplayName)[1]

    /**
     * Format [match] (0–100) as a locale-aware percentage, e.g. "82%".
     */
    fun formatPercent(locale: Locale = Locale.getDefault()): String =
        NumberFormat.getPercentInstance(locale).format(match / 100.0)

    companion object {
        /** Avatar fill colours as ARGB values. */
        val palette: List<Long> = listOf(
            toArgb(0.91, 0.45, 0.29),
            toArgb(0.27, 0.55, 0.85),
            toArgb(0.36, 0.67, 0.45),
            toArgb(0.62, 0.42, 0.82),
            toArgb(0.86, 0.62, 0.2),
            toArgb(0.8, 0.35, 0.55),
        )

        /** A per-name avatar fill, derived only from the name's content. */
        fun colorFor(name: String): Long = palette[bucket(name)]

        /** DJB2 (h*33 + cp) over the lowercased code points, unsigned 64-bit, mod [buckets]. */
        fun bucket(name: String, buckets: Int = palette.size): Int {
            // DJB2 seed; e.g. "a" gives 5381*33+97 = 177670, and 177670 mod 6 = 4.
            var h: ULong = 5381uL
            val lowered = name.lowercase(Locale.ROOT)
            var i = 0
            while (i < lowered.length) {
                val cp = lowered.codePointAt(i)
                // ULong arithmetic wraps modulo 2^64 instead of throwing, so long names are fine.
                h = h * 33uL + cp.toULong()
                i += Character.charCount(cp)
            }
            // maxOf keeps a zero or negative bucket count from dividing by zero; every name then
            // maps to 0.
            return (h % maxOf(1, buckets).toULong()).toInt()
        }

        // Channels round to nearest, e.g. 0.91, 0.45, 0.29 gives 0xFFE8734A.
        private fun toArgb(r: Double, g: Double, b: Double): Long =
            0xFF000000L or
                ((r * 255 + 0.5).toLong() shl 16) or
                ((g * 255 + 0.5).toLong() shl 8) or
                (b * 255 + 0.5).toLong()

        /** The initials for the avatars: one letter of each of the
         * first two words, uppercased.
         */
        fun initials(name: String): String {
            // Any run of non-letters and non-digits separates words, e.g. "anna-lena smith" gives
            // "AL".
            val words = name.split(Regex("[^\\p{L}\\p{N}]+"))
                .filter { it.isNotEmpty() }
                .take(2)
            val letters = words.map { word ->
                // Prefer a letter so an all-digit first name still reads naturally.
                (word.firstOrNull { it.isLetter() } ?: word.first()).toString()
            }
            val result = letters.joinToString("").uppercase(Locale.ROOT)
            // Names with no letters or digits show "?".
            return result.ifEmpty { "?" }
        }

        // The only escapes decoded in name segments.
        private val unescapeMap = mapOf(
            "%25" to "%",
            "%3A" to ":",
            "%0D" to "\r",
            "%0A" to "\n",
        )

        /** Decode a percent-escaped name segment; only the escapes above are
         * decoded, any other "%" is kept as is.
         */
        fun unescape(token: String): String {
            val sb = StringBuilder()
            var i = 0
            while (i < token.length) {
                var consumed = false
                // A '%' too near the end to form three characters is copied literally.
                if (token[i] == '%' && i + 3 <= token.length) {
                    // Uppercasing lets lowercase escapes like "%3a" decode too.
                    val triple = token.substring(i, i + 3).uppercase(Locale.ROOT)
                    val replacement = unescapeMap[triple]
                    if (replacement != null) {
                        sb.append(replacement)
                        i += 3
                        consumed = true
                    }
                }
                if (!consumed) {
                    // Unknown escapes such as "%41" stay as is, one character at a time.
                    sb.append(token[i])
                    i += 1
                }
            }
            return sb.toString()
        }

        /**
         * Parse the FIRST `nbblend1:` line found in [description], or `null`
         * if none. A malformed first note yields null.
         */
        fun parse(description: String?): MixBlend? {
            if (description == null) return null

            for (line in description.split("\n")) {
                // Only spaces and tabs are trimmed.
                val trimmed = line.trim(' ', '\t')
                if (!trimmed.startsWith("nbblend1:")) continue

                // Names must escape ':' as %3A, or the field count breaks.
                val fields = trimmed.split(":")
                // 5 colon-separated parts: tag, match, shared, nameA, nameB.
                if (fields.size != 5) return null

                // Integer fields are checked before any name work.
                val matchScore = fields[1].toIntOrNull() ?: return null
                val shared = fields[2].toIntOrNull() ?: return null
                // Out-of-range numbers reject the whole line.
                if (matchScore !in 0..100 || shared < 0) return null

                val userA = unescape(fields[3])
                val userB = unescape(fields[4])
                // A name that unescapes to whitespace only is rejected.
                if (userA.isBlank() || userB.isBlank()) return null

                return MixBlend(match = matchScore, shared = shared, users = listOf(userA, userB))
            }

            return null
        }
    }
}
