package app.renlevo.android.model

/** Key validation, reserved keys and ordering for custom tags. */
object AlbumFilterKeys {

    /** Every key must be non-empty and made of Unicode letters, marks, digits, '_' or '-'. */
    fun isValidKey(key: String): Boolean {
        // An empty key is rejected.
        if (key.isEmpty()) return false
        var cursor = 0
        while (cursor < key.length) {
            // codePointAt with charCount steps over surrogate pairs as one code point, so
            // characters outside the BMP are classified whole.
            val cp = Character.codePointAt(key, cursor)
            if (! (cp == 95 || cp == 45 ||
                    Character.getType(cp).let { t ->
                        t == Character.UPPERCASE_LETTER.toInt() ||
                        t == Character.LOWERCASE_LETTER.toInt() ||
                        t == Character.TITLECASE_LETTER.toInt() ||
                        t == Character.MODIFIER_LETTER.toInt() ||
                        t == Character.OTHER_LETTER.toInt() ||
                        t == Character.NON_SPACING_MARK.toInt() ||
                        t == Character.ENCLOSING_MARK.toInt() ||
                        t == Character.COMBINING_SPACING_MARK.toInt() ||
                        t == Character.LETTER_NUMBER.toInt() ||
                        t == Character.DECIMAL_DIGIT_NUMBER.toInt() ||
                        t == Character.OTHER_NUMBER.toInt()
                    })
            ) return false
            cursor += Character.charCount(cp)
        }
        return true
    }

    /** Keys that are never returned as custom tags. */
    private val reservedKeys = setOf(
        "genre",
        "recordlabel",
        "label",
        "releasetype",
        "mood",
        "albumversion",
        "tracktotal",
        "disctotal",
    )

    /**
     * Convert a key→values map into a sorted list of [NavidromeCustomTag] entries,
     * skipping reserved keys, keys that fail [isValidKey] and keys without non-blank values.
     */
    fun toTagList(filters: Map<String, List<String>>): List<NavidromeCustomTag> {
        val result = mutableListOf<NavidromeCustomTag>()
        for ((key, values) in filters) {
            // The reserved check ignores case, so "Genre" is skipped. A key containing a space or
            // '.' fails isValidKey.
            if (key.lowercase() in reservedKeys || !isValidKey(key)) continue
            // Values are trimmed and blanks dropped, e.g. [" rock ", " "] becomes ["rock"].
            // Duplicates stay.
            val clean = values.map { value -> value.trim() }.filter { value -> value.isNotEmpty() }
            if (clean.isEmpty()) continue
            // The key keeps its original case.
            result += NavidromeCustomTag(name = key, values = clean)
        }
        // Order comes from compareNames, not from the iteration order of filters.
        result.sortWith(::compareTagEntries)
        return result
    }

    private fun compareTagEntries(left: NavidromeCustomTag, right: NavidromeCustomTag): Int =
        ArtistIndexBuilder.compareNames(left.name, right.name)
}
