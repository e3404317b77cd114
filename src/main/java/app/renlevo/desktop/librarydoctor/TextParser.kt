package app.renlevo.desktop.librarydoctor

internal object TextParser {
    /**
     * Trims whitespace from both ends; returns null for null input or a value that is empty
     * after trimming.
     */
    fun trimToNull(value: String?): String? {
        if (value == null) return null
        return value.trim().takeIf { it.isNotEmpty() }
    }

    /** Parses the integer that follows the first '/' in e.g. an "N/TOTAL" hint, tolerating whitespace
     * around it; returns null for null/blank input or a non-integer suffix. */
    fun parseAfterSlash(raw: String?): Int? {
        val value = trimToNull(raw) ?: return null
        val slash = value.indexOf('/')
        if (slash < 0) return null
        // Only text after the first slash counts, so "3/12" and " 3 / 12 " give 12, while "3/" and
        // "1/2/3" give null.
        return value.substring(slash + 1).trim().toIntOrNull()
    }
}
