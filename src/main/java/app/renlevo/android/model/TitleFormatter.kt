package app.renlevo.android.model

/**
 * Helpers that attach a key's text to a [group] label only when it differs from what is already shown.
 */
object TitleFormatter {
    /**
     * Returns [group] with the cleaned [keyDecimal] appended after a middot. [group] is returned unchanged
     * when the cleaned text is empty or not acceptable, equals the trimmed group ignoring case, or equals
     * the decimal form of [key].
     */
    fun appendDistinct(group: String, key: Int, keyDecimal: String?): String {
        // cleanText yields "" for null, blank or rejected input, so those cases all return the
        // group unchanged.
        val decimal = cleanText(keyDecimal)
        if (decimal.isEmpty()) return group
        val trimmedGroup = group.trim()
        // The comparison uses the trimmed group, but the original group is what gets returned.
        if (decimal.equals(trimmedGroup, ignoreCase = true)) return group
        // This is an exact string match: for key 42, "42" is dropped, but "042" is appended as
        // "Rock · 042".
        if (decimal == key.toString()) return group
        return "$group \u00B7 $decimal"
    }

    /**
     * When [numericPresent] is true, the result of [appendDistinct]. Otherwise the cleaned [keyDecimal]
     * alone, or null under the same conditions in which [appendDistinct] leaves [group] unchanged.
     */
    fun distinctSuffix(group: String, key: Int, keyDecimal: String?, numericPresent: Boolean): String? {
        // This keeps the three drop rules identical to appendDistinct; only the result shape
        // differs.
        if (numericPresent) return appendDistinct(group, key, keyDecimal)
        val decimal = cleanText(keyDecimal)
        val trimmedGroup = group.trim()
        return when {
            decimal.isEmpty() -> null
            decimal.equals(trimmedGroup, ignoreCase = true) -> null
            decimal == key.toString() -> null
            else -> decimal
        }
    }

    /** Trim [value], returning "" unless [ValueValidator] accepts it. */
    private fun cleanText(value: String?): String {
        val text = value?.trim() ?: return ""
        return if (ValueValidator.isAcceptable(text)) text else ""
    }
}
