package app.renlevo.android.model

/**
 * Search query shaping.
 */
object TextNormalizer {
    /**
     * Trims the query, collapses whitespace to single spaces and appends `*` to every word that ends
     * in a letter, mark or digit. An empty query or one containing `"` is returned unchanged.
     */
    fun normalizeSpaces(query: String): String {
        val trimmed = query.trim()
        // Returns the original, untrimmed text, not the trimmed one.
        if (trimmed.isEmpty() || '"' in trimmed) return query
        // Example: "  rock  n roll! " becomes "rock* n* roll!".
        return trimmed.split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .joinToString(" ") { if (it.endsInWordChar()) "$it*" else it }
    }

    private fun String.endsInWordChar(): Boolean =
        when (Character.getType(this.codePointBefore(length)).toByte()) {
            Character.UPPERCASE_LETTER, Character.LOWERCASE_LETTER, Character.TITLECASE_LETTER,
            Character.MODIFIER_LETTER, Character.OTHER_LETTER, Character.NON_SPACING_MARK,
            Character.COMBINING_SPACING_MARK, Character.ENCLOSING_MARK, Character.DECIMAL_DIGIT_NUMBER,
            Character.LETTER_NUMBER, Character.OTHER_NUMBER -> true
            else -> false
        }
}
