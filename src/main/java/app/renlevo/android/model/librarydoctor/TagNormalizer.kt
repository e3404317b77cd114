package app.renlevo.android.model.librarydoctor

import java.time.DateTimeException
import java.time.LocalDate

/** Helpers that normalize tag values and build album grouping keys. */
internal object TagNormalizer {

    /** Collaboration separators used to split an artist string. */
    private val SEPARATORS = listOf(" / ", " feat. ", " feat ", " ft. ", " ft ", "; ")

    /** Stable grouping key for an album. */
    fun albumKey(tags: Map<MetadataTag, String?>, format: AudioFormat, sidecarDate: String?): String {
        // MusicBrainz Album Id always wins when present.
        tags[MetadataTag.MUSIC_BRAINZ_ALBUM_ID]?.let(::normalizeMbid)?.let { mbid ->
            return escapeNonAscii("mbid:$mbid")
        }
        // The part order is fixed. Reordering the parts changes every stored key. Only the artist
        // and album text are case-folded.
        val parts = listOf(
            normalizeKeyText(albumArtist(tags)),
            normalizeKeyText(nonEmptyOrNull(tags[MetadataTag.ALBUM]) ?: ""),
            nonEmptyOrNull(tags[MetadataTag.ALBUM_VERSION]) ?: "",
            releaseDate(tags, format, sidecarDate) ?: "",
        )
        return escapeNonAscii(parts.joinToString("\\"))
    }

    /** Album key built from the tags, format and sidecar date of [selections]. */
    fun albumKeyOf(selections: FileTags): String =
        albumKey(selections.tags, selections.format, selections.releaseDateAtom)

    /** Escapes every non-ASCII code point as `\u{hex}` (lowercase hex). */
    fun escapeNonAscii(s: String): String {
        val sb = StringBuilder()
        s.codePoints().forEach { appendEscaped(sb, it) }
        return sb.toString()
    }

    /** One code point's worth of [escapeNonAscii]. */
    private fun appendEscaped(sb: StringBuilder, cp: Int) {
        if (cp < 0x80) sb.appendCodePoint(cp) else sb.append("\\u{").append(Integer.toHexString(cp)).append('}')
    }

    /** Returns null for a null or empty string. */
    fun nonEmptyOrNull(s: String?): String? = if (s.isNullOrEmpty()) null else s

    fun albumArtist(tags: Map<MetadataTag, String?>): String {
        val perTrack = listOfNotNull(
            nonEmptyOrNull(tags[MetadataTag.ALBUM_ARTIST]),
            nonEmptyOrNull(tags[MetadataTag.ALBUM_ARTIST_ALIAS]),
        )
        val deduped = ArrayList<String>()
        // The first occurrence is kept, so an alias equal to the album artist is not repeated.
        for (name in perTrack) if (name !in deduped) deduped.add(name)
        if (deduped.isNotEmpty()) return deduped.joinToString(" \u2022 ")
        nonEmptyOrNull(tags[MetadataTag.ALBUM_ARTISTS])?.let { return it }
        if (isTruthy(tags[MetadataTag.COMPILATION])) return "Various Artists"
        nonEmptyOrNull(tags[MetadataTag.ARTISTS])?.let { return it }
        // A primary artist of null falls through to "[Unknown Artist]".
        nonEmptyOrNull(tags[MetadataTag.ARTIST])?.let { primaryArtist(it)?.let { p -> return p } }
        return "[Unknown Artist]"
    }

    /** The earliest collaboration separator present wins (not list order). */
    fun primaryArtist(s: String): String? {
        var current = s
        while (true) {
            var bestIndex = -1
            var bestSeparatorLen = 0
            for (sep in SEPARATORS) {
                val idx = current.indexOf(sep, ignoreCase = true)
                // Strict less-than keeps the earlier-listed separator on a tie, so in "A feat. B"
                // the " feat. " entry wins over " feat " and the dot is consumed.
                if (idx >= 0 && (bestIndex < 0 || idx < bestIndex)) {
                    bestIndex = idx
                    bestSeparatorLen = sep.length
                }
            }
            if (bestIndex < 0) {
                val whole = current.trimWhitespace()
                return if (whole.isEmpty()) null else whole
            }
            val primary = current.substring(0, bestIndex).trimWhitespace()
            if (primary.isNotEmpty()) return primary
            // A leading separator leaves an empty primary, so scanning restarts after it: " / Foo"
            // gives "Foo". Each pass drops at least one separator, so the loop ends.
            current = current.substring(bestIndex + bestSeparatorLen)
        }
    }

    /** M4A prefers the sidecar date; other formats fall back to the year tag. */
    fun releaseDate(tags: Map<MetadataTag, String?>, format: AudioFormat, sidecarDate: String?): String? {
        val raw: String? = when {
            // For M4A, YEAR_TAG is never consulted.
            format == AudioFormat.M4A -> nonEmptyOrNull(sidecarDate)
                ?: nonEmptyOrNull(tags[MetadataTag.RELEASE_DATE])
            else -> nonEmptyOrNull(tags[MetadataTag.RELEASE_DATE])
                ?: nonEmptyOrNull(tags[MetadataTag.YEAR_TAG])
        }
        return raw?.let(::normalizeDate)
    }

    /** Release date first, then YEAR when it does not sort before ORIGINAL_DATE. */
    fun preferredDate(tags: Map<MetadataTag, String?>, format: AudioFormat, sidecarDate: String?): String? {
        releaseDate(tags, format, sidecarDate)?.let { return it }
        // Without ORIGINAL_DATE, YEAR is never used, even when it is present.
        val original = nonEmptyOrNull(tags[MetadataTag.ORIGINAL_DATE])?.let(::normalizeDate) ?: return null
        val year = nonEmptyOrNull(tags[MetadataTag.YEAR])?.let(::normalizeDate) ?: return null
        // Normalized dates all begin with a 4-digit year, so string order is date order. "1999-05"
        // >= "1999" holds.
        return if (year >= original) year else null
    }

    fun normalizeDate(s: String): String? {
        if (s.length < 4) return null
        // The year may sit anywhere in the string ("c. 1998" gives "1998"), but only 1000 to 2999
        // matches.
        val year = YEAR_PATTERN.find(s)?.value ?: return null
        if (s.length < 5) return year
        // Only the first 10 characters are checked, so "2001-05-12T10:00" yields "2001-05-12".
        // "2001-02-30" fails validation and falls back to "2001".
        val head = s.take(10)
        if (FULL_DATE_PATTERN.matches(head) && isValidDate(head)) return head
        // This matches only when the whole input is 7 characters long. A month outside 1..12, such
        // as "2001-13", falls back to the year.
        if (YEAR_MONTH_PATTERN.matches(head)) {
            val month = head.takeLast(2).toIntOrNull()
            if (month != null && month in 1..12) return head
        }
        return year
    }

    /** Returns the raw value when it holds a UUID (plain, hyphenated, braced or `urn:uuid:`), else null. */
    fun normalizeMbid(s: String?): String? {
        val raw = nonEmptyOrNull(s) ?: return null
        val core = when {
            // 45 is the 9-character prefix plus 36 characters, and 38 is 36 plus two braces. A
            // 32-digit value with the prefix is not unwrapped and is rejected.
            raw.length == 45 && raw.lowercase().startsWith("urn:uuid:") -> raw.substring(9)
            raw.length == 38 && raw.startsWith("{") && raw.endsWith("}") -> raw.substring(1, raw.length - 1)
            else -> raw
        }
        val value = core
        if (value.length == 32) return if (value.all { it in "0123456789abcdefABCDEF" }) raw else null
        if (value.length != 36) return null
        val hyphenIndices = setOf(8, 13, 18, 23)
        for ((i, ch) in value.withIndex()) {
            if (i in hyphenIndices) {
                if (ch != '-') return null
            } else if (ch !in "0123456789abcdefABCDEF") {
                return null
            }
        }
        return raw
    }

    /** Lowercased, with typographic quotes, primes and dashes folded to ASCII. */
    fun normalizeKeyText(s: String): String {
        val resultBuilder = StringBuilder()
        // Folding runs after lowercasing, so it sees lowercased code points.
        s.lowercase().codePoints().forEach { appendNormalizedChar(resultBuilder, it) }
        return resultBuilder.toString()
    }

    private fun appendNormalizedChar(sb: StringBuilder, cp: Int) {
        when (cp) {
            // Quote, prime and dash variants fold to ASCII.
            0x02BA, 0x02DD, 0x02EE, 0x02F6, 0x05F4, 0x1CD3, 0x201C, 0x201D,
            0x201F, 0x2033, 0x2036, 0x3003, 0xFF02 -> sb.append('"')
            0x2010, 0x2013, 0x2014, 0x2015, 0x2212 -> sb.append('-')
            0x2018, 0x2019, 0x201B, 0x2032 -> sb.append('\'')
            else -> sb.appendCodePoint(cp)
        }
    }

    /**
     * Matching is exact with no trimming, so "1 " and "yes" are false.
     */
    fun isTruthy(s: String?): Boolean =
        s != null && s in setOf("1", "t", "T", "TRUE", "true", "True")

    /** The name in one canonical form: NFC, inner runs of white space made one space, trimmed. */
    fun canonicalName(s: String): String =
        java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFC).trim().replace(Regex("\\s+"), " ")

    /** Trimmed value, or null when blank. */
    fun trimToNull(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() }

    /** The number before any `/` ("5/12" → 5); null when non-numeric. */
    fun parseTrackNumber(s: String?): Int? {
        val trimmed = trimToNull(s) ?: return null
        // "/12" and "x/12" give null. " 7 " gives 7.
        return trimmed.split("/", limit = 2)[0].trimWhitespace().toIntOrNull()
    }

    /** The trailing total from an "n/total" track tag ("5/12" → 12); null without a slash. */
    fun parseTrackTotal(s: String?): Int? {
        val trimmed = trimToNull(s) ?: return null
        // "5/" gives null because the text after the slash is empty.
        val slash = trimmed.indexOf('/').takeIf { it >= 0 } ?: return null
        return trimmed.substring(slash + 1).trimWhitespace().toIntOrNull()
    }

    /** Trims spaces, tabs and other space separators from both ends. */
    private fun String.trimWhitespace(): String = trim { ch ->
        ch == ' ' || ch == '\t' || Character.getType(ch) == Character.SPACE_SEPARATOR.toInt()
    }

    private val YEAR_PATTERN = Regex("[12][0-9][0-9][0-9]")
    private val FULL_DATE_PATTERN = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")
    private val YEAR_MONTH_PATTERN = Regex("^[0-9]{4}-[0-9]{2}$")

    private fun isValidDate(head: String): Boolean {
        // FULL_DATE_PATTERN has already passed, so there are three numeric parts, and LocalDate.of
        // rejects days such as February 30.
        val ints = head.split("-").mapNotNull { it.toIntOrNull() }
        if (ints.size != 3) return false
        return try {
            LocalDate.of(ints[0], ints[1], ints[2])
            true
        } catch (e: DateTimeException) {
            false
        }
    }
}
